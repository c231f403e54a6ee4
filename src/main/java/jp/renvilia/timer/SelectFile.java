/*
 * Lets the user pick an audio track from the device's external MediaStore audio rows and saves its
 * file path under the "strConfig_Sound" key in the "Timer_Config" preferences, then opens
 * DetailedSettings. onCreate loads the saved settings and lists every track, and the search button
 * rebuilds the list with only the rows whose "title / artist" text contains the typed string.
 * pathList holds the DATA path of each shown row at the same index as the row, so a tap maps back
 * to a file. Before saving, GetMusicInfo looks the path up again, and a track with no duration
 * text is refused with a toast.
 */
package jp.renvilia.timer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//ファイル選択クラス

public class SelectFile extends Activity {

    //変数の宣言

	ListAdapter adapter;
	ListView listView1;
	File[] files;
	int[] iTypes;
	String[] str_items;
	String strNowDir;
	String strItemInfos[];
	List<String> pathList;
	private boolean bSet;
	private ProgressDialog progressDialog;
	private Thread worker;
	private String strMusicTime = "";
	private String MusicPath = "";
	private String strWork = "";
	private String strWorker;
	private int iLoop;
	private Handler mHandler = new Handler();

    //保存用
	private int iConfig_LoopTime = 1;
	/**
	 * These fields, with iConfig_LoopTime above, mirror the "Timer_Config" preferences; their
	 * initial values are what stays in place when a key has never been written.
	 */
	private int iConfig_Talking = 0;
	private int iConfig_Sound = 0;
	private String strConfig_Sound = "";
	private int iConfig_Sound_on_Silent = 0;


    //レイアウトの設定、ページ処理開始

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectfile);

       //音量をメディア音量ボタンで調整する

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //リスト設定

		listView1  = (ListView)findViewById(R.id.listView1);
		adapter = new ListAdapter(this,R.layout.list);


		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// position indexes pathList, which getMusicList fills in the same order as the
				// adapter rows.
				ListClick(position);

			}
		};

		listView1.setOnItemClickListener(listener);
		Button searchButton = (Button)findViewById(R.id.buttonSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty box gives "", which every label contains because indexOf("") is 0, so
				// it lists every track just as null does.
				String searchText= ((EditText)findViewById(R.id.searchtext)).getText().toString();
				getMusicList(searchText);
			}
		});

		//設定読み込み

		Read_Config_File();

		// Must follow Read_Config_File so it copies the stored path rather than the empty default.
		MusicPath = strConfig_Sound;
		// null skips the filter, so every audio row is listed.
		getMusicList(null);

	}

	/**
	 * Queries every external audio row with no selection or sort order, then keeps the rows whose
	 * label matches. Each pass replaces both pathList and the shown adapter.
	 */
	private void getMusicList(String searchText) {
		ContentResolver resolver = this    // 呼び出し元のクラス
				.getApplicationContext()
				.getContentResolver();

        // 取得する情報を決定
		String[] projection = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.TRACK,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA
		};
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				null,    // 取得する行の選択条件 (WHERE句)
				null,    // 選択条件に一致する行の選択引数 (WHERE句)
				null);    // ソート順 (ORDER BY句)

		// With no audio rows at all it returns before pathList and the adapter are replaced, so
		// the previous list stays on screen.
		if (cursor.getCount() == 0) { cursor.close(); return; }

		pathList = new ArrayList<String>();

		// カーソルを先頭へ移動
		cursor.moveToFirst();
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
		do {

			// Joining with "" turns a null title into the text "null" instead of throwing, and the
			// artist append behaves the same; for example, "Rain" by "Ann" becomes "Rain / Ann".
			String musicName = "" + cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.TITLE));
			boolean ret=true;
			musicName += " / ";
			musicName += cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST));
			if(searchText!=null) {
				// The match is a case-sensitive substring test over the whole label, so "rain"
				// does not match "Rain / Ann", but "n / A" does.
				ret=musicName.indexOf(searchText)>=0;
			}
			if(ret) {
				// The path and the label are added together so the two lists keep the same
				// indexes.
				pathList.add(cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.DATA)));

				mAdapter.add(musicName);
			}

		} while (cursor.moveToNext());
		cursor.close();
		listView1.setAdapter(mAdapter);
	}
	//スクリーンチェンジ処理、タイマー前の画面に戻る

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back opens DetailedSettings and then still hands the key to the default handling.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			ChangeScreen();
			break;

		}
		return super.onKeyDown(keyCode, event);

	}

	public void ChangeScreen(){
		Context ctx = getBaseContext();
		Intent i = new Intent(ctx, DetailedSettings.class);
		i.setAction(Intent.ACTION_VIEW);
		// The new-task flag is needed because the start goes through the base context rather than
		// through an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
		return;
	}

	void ListClick(int position){
		String fname=pathList.get(position);
		// The result stays RESULT_CANCELED even when a track is saved.
		setResult(RESULT_CANCELED);

		GetMusicInfo(fname);

		// 音楽の長さが取得できるかチェックする。

		if(strMusicTime.equals("")){
			Toast t = Toast.makeText(this, getString(R.string.notsoundfile),Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
			t.show();

		} else {
			// Re-reading first means only the sound path changes and the other four settings are
			// written back as stored.
			Read_Config_File();
			strConfig_Sound = fname;
			Write_Config_File();
			ChangeScreen();
		}
	}

	//設定読み込み

	public void Read_Config_File(){

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Timer_Config", Context.MODE_PRIVATE);

		// Each getter falls back to the field's current value, so a missing key leaves that field
		// as it is.
		iConfig_LoopTime = prefs.getInt("iConfig_LoopTime", iConfig_LoopTime);
		iConfig_Talking = prefs.getInt("iConfig_Talking", iConfig_Talking);
		iConfig_Sound = prefs.getInt("iConfig_Sound", iConfig_Sound);
		strConfig_Sound = prefs.getString("strConfig_Sound", strConfig_Sound);
		iConfig_Sound_on_Silent = prefs.getInt("iConfig_Sound_on_Silent" , iConfig_Sound_on_Silent);

	}

	//設定保存

	public void Write_Config_File(){

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Timer_Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("iConfig_LoopTime", iConfig_LoopTime);
		editor.putInt("iConfig_Talking", iConfig_Talking);
		editor.putInt("iConfig_Sound", iConfig_Sound);
		editor.putString("strConfig_Sound", strConfig_Sound);
		editor.putInt("iConfig_Sound_on_Silent", iConfig_Sound_on_Silent);

		// commit writes synchronously, so the new path is stored before ChangeScreen opens the
		// next screen.
		editor.commit();

	}

	//音楽ファイルの存在確認

	public boolean isFileExist(String filePath) {
        // ローカルディレクトリのパス名
        String appDir = getFilesDir().getAbsolutePath();
        // ファイル名からFileインスタンス作成
        File file = new File(appDir + "/" + filePath);
        // ファイル存在判定
        return file.exists();
    }
	/**
	 * Unlike isFileExist, which resolves the name under the app's files directory, this checks the
	 * path exactly as given.
	 */
	public boolean isDirExist(String filePath) {
		// ファイル名からFileインスタンス作成
		File file = new File(filePath);
		// ファイル存在判定
		return file.exists();
    }
    @Override
    protected void onPause() {
         super.onPause();
    }
    /**
     * Scans every external audio row with all columns and compares DATA to the given path by exact
     * string match. The result goes into strMusicTime rather than being returned, and ListClick
     * reads it right after the call.
     */
    public void GetMusicInfo(String MusicPath){
		Uri miExternal = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = getContentResolver().query(miExternal, null, null, null, null);
		// Reset before the scan so a duration left from an earlier lookup is never reused.
		strMusicTime = "";

		if (cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();

			do {
				if(MusicPath.equals(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)))==true){
					strMusicTime = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
					break;

				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
	}

    public void onUserLeaveHint(){
	}

}
