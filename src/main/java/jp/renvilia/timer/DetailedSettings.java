/*
 * Settings screen for the alarm: it loads saved values from the "Timer_Config" shared preferences
 * into fields, shows them in a spinner, two radio groups and a text box, and saves each change as
 * soon as a control changes. The play button previews the chosen sound through a static
 * MediaPlayer, and a single-thread scheduler stops it after the chosen length and resets the
 * button on the main thread through mHandler. The saved file path is looked up in the device media
 * library to show its title and artist, and that lookup also decides whether preview uses the file
 * or the built-in sound.
 */
package jp.renvilia.timer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DetailedSettings extends Activity {

	/**
	 * Static, so a stop scheduled by an earlier instance of this screen is still shut down when a
	 * new preview starts.
	 */
	static private ScheduledExecutorService stopThread = null;
	/**
	 * Static player shared by preview, the scheduled stop task and the pause handlers; released
	 * and replaced on each preview.
	 */
	static private MediaPlayer mMpArr = null;

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	
	/**
	 * Index into iLoopTimeCnt from 0 to 3, equal to the spinner position; the default 1 means 30
	 * seconds.
	 */
	private int iConfig_LoopTime = 1;
	private int iConfig_Talking = 0;
	/**
	 * 0 plays the built-in raw sound, 1 plays the file at strConfig_Sound.
	 */
	private int iConfig_Sound = 0;
	private String strConfig_Sound = "";
	/**
	 * 0, 1 or 2, matching radioButton5, radioButton6 and radioButton7 in radiogroup3.
	 */
	private int iConfig_Sound_on_Silent = 0;
	
	private String strMusicTitle = "";
	private String strMusicArtist = "";
	/**
	 * Duration read from the media library; it stays empty when the path had no match, and preview
	 * then falls back to the built-in sound.
	 */
	private String strMusicTime = "";
	
	
	/**
	 * Preview lengths in seconds, in the same order as the spinner labels, so a spinner position
	 * indexes this array directly.
	 */
	private final int iLoopTimeCnt[] = {10,30,60,120};
	/**
	 * True while the button shows the play icon; the scheduled stop task sets it back to true.
	 */
	private boolean bPlayButton = true;
	/**
	 * Created with the activity on the main thread, so runnables posted from other threads update
	 * views there.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.detail);

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
		// ボタンのイベントを定義
		(findViewById(R.id.buttonplay)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                ImageButton button = (ImageButton) findViewById(R.id.buttonplay);
                
				// Toggle: the first press starts preview and shows pause; the next press shows
				// play and stops the player, which is still null if nothing was played yet.
				if(bPlayButton == true){
					bPlayButton = false;
					
					button.setImageResource(
							android.R.drawable.ic_media_pause);
					
					onClickPlay();	// 選択されたアラーム音を再生する
				}else{
					bPlayButton = true;
					
					button.setImageResource(
							android.R.drawable.ic_media_play);
					
					if(mMpArr == null) return;
					if(mMpArr.isPlaying()==true){
						mMpArr.stop();
					}
				}
			}
		});
		
		InitScreen();		
	}
	
	/**
	 * Runs each time the screen regains focus, such as on return from the file picker, the
	 * permission dialog or system settings, so preferences written meanwhile and the media lookup
	 * are refreshed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus == true){
			Read_Config_File();
			ViewMusicInfo();	
		}
	}

	//----------------------------------------------------
	// サウンド再生
	//
	public void onClickPlay(){
		
		// インスタンスがあれば停止する
		if(mMpArr != null){
			// The previous player is stopped and released before a new one replaces it in the
			// shared field.
			if(mMpArr.isPlaying()==true){
				mMpArr.stop();
			}
			mMpArr.release();
		}

		//--------------------------------------------
		// 選択されているファイル名が「標準音」の場合
		if(iConfig_Sound == 0 || strMusicTime.equals("")){
			// Built-in sound when type 0 is chosen or when the media lookup found no match, since
			// strMusicTime is empty then.
			mMpArr = MediaPlayer.create(this, R.raw.arr);
		}else if(iConfig_Sound != 0 && !strMusicTime.equals("")){
			// The stored path is used directly as the data source and prepared synchronously; on
			// failure only an error toast is shown.
			try{
				mMpArr = new MediaPlayer();
				mMpArr.setDataSource(strConfig_Sound);
				mMpArr.prepare();
			}catch(Exception e){
				Toast.makeText(this, "ERROR(0001)", Toast.LENGTH_LONG).show();
			}
		}

		// Loops so the sound repeats until the scheduled stop runs.
		mMpArr.setLooping(true);	
	
		//-----------------------------------------
		// アラーム音を再生する
		try{
			// Both branches above already leave the player prepared, so any exception from this
			// second prepare is ignored and playback continues.
			mMpArr.prepare();
		}catch(Exception e){
		}		
		mMpArr.seekTo(0);
		PlaySound(mMpArr);		
	}
	
	
    /**
     * Starts playback and schedules a stop after the chosen length. Example: iConfig_LoopTime 1
     * gives iLoopTimeCnt[1] = 30, so the stop runs after 30 * 1000 = 30000 ms.
     */
    public void PlaySound(MediaPlayer mp){
        
        mp.start();		
		
		// Cancels a stop still pending from an earlier preview so it cannot cut the new one short.
		if(stopThread != null){
			stopThread.shutdown();
			stopThread = null;
		}
		
		// The task is scheduled at a fixed rate but shuts its own executor down on its first run,
		// so in effect it runs once.
		stopThread = Executors.newSingleThreadScheduledExecutor();
		
		//iLoopTimeCnt[]に記載されている秒数後に実行を停止する。
		stopThread.scheduleAtFixedRate(new Runnable(){

			// Runs on the executor thread, so it only stops the player here and posts the button
			// reset to mHandler for the main thread.
			public void run() {
				if(mMpArr != null){
					if(mMpArr.isPlaying() == true){
						mMpArr.stop();
					}
				}
				if(stopThread != null){
					stopThread.shutdown();
					stopThread = null;
				}
				
				mHandler.post(new Runnable(){
					public void run(){
						bPlayButton = true;
						((ImageButton) findViewById(R.id.buttonplay)).setImageResource(
								android.R.drawable.ic_media_play);
					}
				});
			}
        }, iLoopTimeCnt[iConfig_LoopTime]*1000,iLoopTimeCnt[iConfig_LoopTime]*1000, TimeUnit.MILLISECONDS);
    }	
    
    //-----------------------------------------------------------
	// バックキーが押された時にはメインメニューに戻る
	//
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Context context = getBaseContext();

        switch (keyCode) {
		// Back opens MainActivity as a new task from the base context, then the key still goes to
		// the default handling below.
		case KeyEvent.KEYCODE_BACK:
	        Intent intent = new Intent(context, MainActivity.class);
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
		}
        return super.onKeyDown(keyCode, event);
    }
	
	
    //------------------------------------------------------
    // アクティビティ呼び出し時に以前の設定値をシステムから取得して
    // 画面上に設定値を展開する。
    //------------------------------------------------------
	public void InitScreen(){
			
		//--------------------------------------------------------
		// アラーム音の停止時間
		
		ArrayAdapter<String> adap = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		// Labels are added in the order of iLoopTimeCnt, so positions 0 to 3 map to 10, 30, 60 and
		// 120 seconds.
		adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		adap.add(getString(R.string.s10));
		adap.add(getString(R.string.s30));
		adap.add(getString(R.string.s60));
		adap.add(getString(R.string.s120));

		Spinner spinner = (Spinner)findViewById(R.id.spinner1);
		spinner.setAdapter(adap);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {			
				// The chosen position is saved at once under option 1.
				iConfig_LoopTime = position;
				Write_Config_File(1);
			}
			public void onNothingSelected(AdapterView<?> parent){}			
		});

		//---------------------------------------------------
		// サイレントモード時のアラーム動作
		((RadioGroup) findViewById(R.id.radiogroup3))
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {

					RadioButton iRb5 = (RadioButton)findViewById(R.id.radioButton5);
				    RadioButton iRb6 = (RadioButton)findViewById(R.id.radioButton6);
				    RadioButton iRb7 = (RadioButton)findViewById(R.id.radioButton7);

					// The checked button maps to 0, 1 or 2 and is saved under option 4.
					if(iRb5.isChecked() ==true) iConfig_Sound_on_Silent = 0;
					if(iRb6.isChecked() ==true) iConfig_Sound_on_Silent = 1;
					if(iRb7.isChecked() ==true) iConfig_Sound_on_Silent = 2;
					
					Write_Config_File(4);
				}
		});

		
		//---------------------------------------------------
		// 鳴らすファイルのメニュー
	    ((RadioGroup) findViewById(R.id.radiogroup2))
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				RadioButton Rb1 = (RadioButton)findViewById(R.id.radioButton1);
				RadioButton Rb2 = (RadioButton)findViewById(R.id.radioButton2);
				
				// Saves the sound type together with the path under option 3, then redraws so the
				// file button and text are enabled or greyed to match.
				if(Rb1.isChecked() ==true) iConfig_Sound = 0;
				if(Rb2.isChecked() ==true) iConfig_Sound = 1;
					
				Write_Config_File(3);
				
				// 画面データを再表示
				setScreenValue();
			}
		});

	    //----------------------------------------------
	    // サウンドファイル選択ボタンが押された時に呼び出し
		((Button) findViewById(R.id.btnSelectSound))
		.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Goes through the storage permission check before the picker can open.
				OnClickSelectFile();
			}
		});
		
		//---------------------------------------------------
		// 各アラーム設定値をファイルから取り出して使用
		Read_Config_File();

		//---------------------------------------------------
		// 各アラーム設定値を画面に展開
		setScreenValue();
	}
	
	
	/**
	 * Opens the picker directly when storage permission is held; otherwise it asks, and
	 * onRequestPermissionsResult opens the picker once it is granted.
	 */
	private void OnClickSelectFile() {
		// ContextCompat.checkSelfPermission() は PERMISSION_GRANTED or PERMISSION_DENIED のいずれかを返す。
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// パーミッションが許可されていない場合、許可を求めるダイアログを表示する
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		} else {
            OpenSelectFile();
		}
    }
	
	private void OpenSelectFile(){
        Context context = getBaseContext();

        // Started from the base context rather than the activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        Intent intent = new Intent(context, SelectFile.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Adds one item with id 1, which onOptionsItemSelected turns into the restore-defaults
        // dialog.
        menu.add(0, 1, 0, getString(R.string.backdefault)).setIcon(android.R.drawable.ic_menu_manage);
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // Shows the yes/no dialog from onCreateDialog; answering yes calls Initialize.
            showDialog(0);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Resets every field to its starting value, writes all of them with option -1, then redraws
     * the screen.
     */
    public void Initialize(){    	
    	
    	// 変数に初期値をセット
		iConfig_LoopTime = 1;
		iConfig_Talking = 0;
		iConfig_Sound = 0;
		strConfig_Sound = "";		
		iConfig_Sound_on_Silent = 0;
		
		strMusicTitle = "";
		strMusicArtist = "";
		strMusicTime = "";
		
		// 設定を記録する
		Write_Config_File(-1);

		// 画面データを再表示
		setScreenValue();
    }

    // ダイアログを作成
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the same confirmation dialog for any id; the negative button only closes it.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.question)
                .setMessage(R.string.initquest)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Click イベント処理
                    	Initialize();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }
    
    
    //------------------------------------------------------
    // アラーム設定の変数値を画面に反映する
    public void setScreenValue(){

    	((Spinner)findViewById(R.id.spinner1)).setSelection(iConfig_LoopTime);

		// Setting controls from the fields can fire the listeners attached in InitScreen, which
		// then write the same values back to preferences.
		RadioGroup iRg2 = (RadioGroup)findViewById(R.id.radiogroup2);
		final Button btnSelectSound = (Button)findViewById(R.id.btnSelectSound);
		EditText edittext1 = (EditText)findViewById(R.id.editText1);

		// Only values 0 and 1 change radiogroup2; any other stored value leaves the group as it
		// was.
		if(iConfig_Sound == 0){
			iRg2.check(R.id.radioButton1);
			btnSelectSound.setEnabled(false);
			edittext1.setTextColor(Color.GRAY);
		}
		
		if(iConfig_Sound == 1){
			iRg2.check(R.id.radioButton2);
			btnSelectSound.setEnabled(true);
			edittext1.setTextColor(Color.BLUE);
		}

		// Likewise only 0, 1 and 2 change radiogroup3.
		RadioGroup iRg3 = (RadioGroup)findViewById(R.id.radiogroup3);
		if(iConfig_Sound_on_Silent == 0) iRg3.check(R.id.radioButton5);
		if(iConfig_Sound_on_Silent == 1) iRg3.check(R.id.radioButton6);
		if(iConfig_Sound_on_Silent == 2) iRg3.check(R.id.radioButton7);
				
		// 音楽ファイルの情報表示はハンドラ経由で行う
		new Thread(new Runnable() {
			public void run() {
				mHandler.post( new Runnable(){
					public void run(){
						ViewMusicInfo();
					}		
				});
			}
		}).start();
	    
    }
    
 
    //-----------------------------------
    // 選択されている音楽ファイルの情報を表示
    public void ViewMusicInfo(){

    	String ConfigStr;
    	String LastStr;
    	EditText edittext1 = (EditText)findViewById(R.id.editText1);

    	String resultfile;
    	int filelen = 0;

		// Refreshes title, artist and duration first; a non-empty duration means the saved path
		// matched a library entry.
		GetMusicInfo(strConfig_Sound);		// 音楽ファイルの情報を取り出す

		if(strMusicTime.equals("") == false){

			ConfigStr = strConfig_Sound;
			resultfile = ConfigStr;
			// The loop takes ever longer suffixes until one starts with a slash. Example:
			// "/sdcard/a.mp3" has length 13; at filei 6 the suffix is "/a.mp3", so "a.mp3" is
			// shown. With no slash after index 0 the whole path stays.
			filelen = ConfigStr.length();
			// 最後の「/」より後ろのファイル名を取り出す
			for(int filei=1;filei<filelen;filei++){
				LastStr = ConfigStr.substring(filelen-filei);			
				if(LastStr.substring(0,1).equals("/") == true){
					resultfile = LastStr.substring(1);
					break;
				}
			}

			// テキストボックスにMP3の情報を記述する

			edittext1.setText(String.format("%s\n(%s / %s)",resultfile,strMusicTitle,strMusicArtist));

		}else{
			// Cleared whenever no match was found, which includes a missing permission or an empty
			// path.
			edittext1.setText("");
		}
    }
    
    
    // 設定ファイルを読み出して変数にセットする
    public void Read_Config_File(){

		// The current field values serve as defaults, so a key never written keeps the value the
		// field already had.
		SharedPreferences CnfFile = getApplicationContext().getSharedPreferences("Timer_Config" , MODE_PRIVATE);
		iConfig_LoopTime = CnfFile.getInt("iConfig_LoopTime",iConfig_LoopTime);
		iConfig_Talking = CnfFile.getInt("iConfig_Talking",iConfig_Talking);
		iConfig_Sound = CnfFile.getInt("iConfig_Sound",iConfig_Sound);
		strConfig_Sound = CnfFile.getString("strConfig_Sound",strConfig_Sound);		
		iConfig_Sound_on_Silent = CnfFile.getInt("iConfig_Sound_on_Silent",iConfig_Sound_on_Silent);		
	}


	// 設定ファイルに書き出す
	public void Write_Config_File(int iOption){
		// iOption selects the keys to write: 1 loop time, 2 talking, 3 sound type with path, 4
		// silent mode, and -1 all of them.
		SharedPreferences CnfFile = getApplicationContext().getSharedPreferences("Timer_Config", MODE_PRIVATE);
		SharedPreferences.Editor e = CnfFile.edit();
		
		if(iOption == 1 || iOption == -1) e.putInt("iConfig_LoopTime",iConfig_LoopTime);
		if(iOption == 2 || iOption == -1) e.putInt("iConfig_Talking",iConfig_Talking);
		if(iOption == 3 || iOption == -1){
			e.putInt("iConfig_Sound",iConfig_Sound);
			e.putString("strConfig_Sound",strConfig_Sound);			
		}
		if(iOption == 4 || iOption == -1) e.putInt("iConfig_Sound_on_Silent",iConfig_Sound_on_Silent);
		// commit writes synchronously, so a Read_Config_File right afterwards sees the new values.
		e.commit();
	}

	 
    // 選択されている音楽ファイルの情報
    public void GetMusicInfo(String configstring){

    	String title;
    	String artist;
    	String duration;

    	Cursor musicCursor;
    	
    	// Cleared first so every early return leaves an empty duration, which callers read as no
    	// match.
    	strMusicTitle = "";
    	strMusicArtist = "";
    	strMusicTime = "";
    	
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
    		return;
    	}
    	
    	if(configstring.isEmpty()) {
        	return;
        }

		// ライブラリにアクセスするための準備
		String[] params = {
			android.provider.MediaStore.Audio.Media._ID,
			android.provider.MediaStore.Audio.Media.ARTIST,
			android.provider.MediaStore.Audio.Media.TITLE,
			android.provider.MediaStore.Audio.Media.DATA,
			android.provider.MediaStore.Audio.Media.DURATION,
			android.provider.MediaStore.Audio.Media.SIZE,
		};

		// Queries every row with all columns and matches the path in Java; params only supplies
		// the column names.
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		musicCursor = getContentResolver().query(uri,null,selection,selectionArgs,null);
		
		if(musicCursor != null && musicCursor.getCount() > 0){
			musicCursor.moveToFirst();
			String data;
			int index;
			
			do{
				index = musicCursor.getColumnIndex(params[3]);
				data  = musicCursor.getString(index);
				// Stops at the first row whose DATA column equals the saved path; the cursor is
				// closed on this return, or after the loop otherwise.
				if(configstring.equals(data)){
					index = musicCursor.getColumnIndex(params[2]);
					title = musicCursor.getString(index);

					index = musicCursor.getColumnIndex(params[1]);
					artist = musicCursor.getString(index);

					index = musicCursor.getColumnIndex(params[4]);
					duration = musicCursor.getString(index);

			    	strMusicTitle = title;
			    	strMusicArtist = artist;
			    	strMusicTime = duration;

			    	// 一部の日本語曲のタイトルが文字化けするのに対応
			    	strMusicTitle  = ChangeStringCode(strMusicTitle);
			    	strMusicArtist = ChangeStringCode(strMusicArtist);

			    	musicCursor.close();
		    		return;
				}						
			}while(musicCursor.moveToNext());
		}
		if(musicCursor != null) musicCursor.close();
    }
    
    // 文字列をUTF8からSJISに変換する
    public String ChangeStringCode(String title){
    	// Takes the text's bytes in the platform default charset, UTF-8 on Android, and hands them
    	// to the byte folding below.
    	return utf8toSJIS(title.getBytes());
    }
    
    /**
     * Bytes below 0x80 pass through; a byte with the top bit set is merged with the next byte into
     * one: its low 2 bits shifted up 6, OR the next byte's low 6 bits. Example: 0xC3 0xA9 gives
     * (0x03 << 6) | 0x29 = 0xE9. A zero byte ends the scan.
     */
    private String utf8toSJIS(byte[] utf8String){		
 
		int length = utf8String.length;
		byte[] sjis = new byte[length];

		int mangle;		// 変換前の文字
		int mangled;		// 変換後の文字
		byte mangled1, mangled2;	// 変換に使う各バイト	    	
		byte mangledByte; 	// 変換後の文字

		int currentPos = 0;
		for(int cnt=0;cnt<length;){
			int b = utf8String[cnt++];
			if(b == 0){
				break;
			}
			if((b & 0x80)==0){  			// 1 byte UTF-8
				mangledByte = (byte) b;
			}else{
				mangle = 0;
				try{
					// At the end of the array this read throws, and mangle stays 0.
					mangle = utf8String[cnt++];
				}catch(Exception e){
				}
				mangled1 = (byte) b;
				mangled1 &= 0x03;
				mangled2 = (byte) mangle;
				mangled2 &= 0x3F;
				mangled1 <<= 6;
				mangled = mangled1 | mangled2;
				mangledByte = (byte) mangled;
			}
			mangledByte = (byte)(mangledByte & 0xFF);
			sjis[currentPos] = mangledByte;
			currentPos++;  		    
		}

		// Trimmed to the bytes produced, which is fewer than the input whenever two bytes were
		// merged into one.
		byte[] bytes = new byte[currentPos];
		System.arraycopy(sjis, 0, bytes, 0, currentPos);

		try{
			// Decodes as Shift_JIS only when the merged bytes form valid Shift_JIS; otherwise the
			// original bytes are decoded with the default charset, giving back the input text.
			if(isValidSJIS(bytes)){       // SJIS?
				return new String(bytes, "SJIS");
			}else{
				return new String(utf8String);
			}
		}catch (UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
	
    
    // 文字列がSJISかどうか判別する
	private boolean isValidSJIS(byte[] bytes){
		int b1;            // 文字の1バイト目
		int b2;            // 文字の2バイト目
		int size = bytes.length;
		// Reads one or two bytes per character and returns false at the first pair outside the
		// accepted ranges; an empty array counts as valid.
		for (int i = 0; i < size;) {
			b1 = bytes[i++] & 0xFF;
			if (b1 < 0x80) {        // 0x00～0x7F は1バイト文字
				continue;        // チェックの必要なし
			} else{
				if (i >= size) {        // 2バイト文字の途中で終わっている
					return false;
				}
				b2 = bytes[i++] & (0xff);
				//  0x81～0x9F or 0xE0～0xEF ならばチェック続行
				if (((0x81 <= b1 && 0x9F >= b1) || (0xE0 <= b1 && 0xEF >= b1))
						&& 0x40 <= b2
						&& 0xFC >= b2
						//  0x7F は0x40～0xFCに含まれるので個別チェック
						&& 0x7F != b2) {
					continue;
				}
				//  0xA4 0x83 は個別に許可する
				if (0xA4 == b1 && 0x83 == b2) {
					continue;
				}
				return false;
			}
		}
		return true;
	}    
    
    
	@Override
    protected void onPause() {
        super.onPause();
        // Stops preview when the screen is paused; the player itself is released on the next
        // preview.
        if(mMpArr != null){
        	if(mMpArr.isPlaying()){
        		mMpArr.stop();
        	}
        }
    }

    @Override
    public void onUserLeaveHint() {

        // Also stops preview when the user leaves with the home key.
        if(mMpArr != null){
        	if(mMpArr.isPlaying()){
        		mMpArr.stop();
        	}
        }
    }	
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Ignores requestCode and the result arrays and checks the permission again directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
        	
			// 権限の説明を表示すべきかどうかの判定
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // A rationale means the user denied without choosing not to be asked again, so only an
            // explanation is shown; otherwise the dialog sends the user to the app's settings
            // page.
            if (shouldProvideRationale) {
            	new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.permission1)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id){
                    }
                })
                .create()
                .show();
            } else {
                // アプリの設定画面から許可してもらう
            	new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.permission2)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id){
                    	openSettings();
                    }
                })
                .create()
                .show();
            }
        } else {
        	OpenSelectFile();
        }
    }
	
	// アプリの設定画面を開く
	private void openSettings(){
        // Opens this app's details page in system settings by a package URI; on return,
        // onWindowFocusChanged reruns the media lookup.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 0);
    }

}
