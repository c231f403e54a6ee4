/*
 * Runs a countdown timer screen whose buttons set minutes and seconds while stopped, start or
 * pause a run, and reset it. The run state (SetSeed, StartSeed) is saved to the "Run_Status"
 * preferences as it changes, so a recreated screen picks up a running timer and ChangeNotify can
 * read it. While running, CountDown is posted every 100 ms to redraw the digits through
 * SurfaceScreen's static strings. An exact RTC_WAKEUP alarm aimed at ReceivedActivity covers the
 * end even when the screen is gone. Time-up ends the run and rings as "Timer_Config" says, and
 * StopAlarm ends the ring after the configured seconds.
 */
package jp.renvilia.timer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

//----------------------------------------------
// タイマーのメイン画面
public class MainActivity extends Activity {

	// SurfaceScreen が背景をこの大きさに合わせる
	public static FrameLayout FLO;

	/**
	 * View that draws the digits; onResume calls its init() once the frame has a width.
	 */
	private SurfaceScreen surfaceScreen;

	// Run_Status に保存する。StartSeed が 0 の時は停止中で、SetSeed は残り時間(ms)
	private long SetSeed = 0;
	/**
	 * Wall-clock ms when the run started; time left is SetSeed - (now - StartSeed), e.g. SetSeed
	 * 60000 and 10500 ms elapsed leaves 49500.
	 */
	private long StartSeed = 0;

	// 設定画面 (DetailedSettings) の Timer_Config
	private int iConfig_LoopTime = 1;
	/**
	 * 1 plays the file in strConfig_Sound; any other value uses the standard sound.
	 */
	private int iConfig_Sound = 0;
	private String strConfig_Sound = "";
	private int iConfig_Sound_on_Silent = 0;

	// アラームが止まるまでの秒数。DetailedSettings の iLoopTimeCnt と同じ
	private final int iLoopTimeCnt[] = {10,30,60,120};

	/**
	 * Player for the current ring; StopRing releases it and sets it back to null.
	 */
	private MediaPlayer mMpArr = null;
	/**
	 * Lets the start button stop a ring before it looks at the run state.
	 */
	private boolean bRinging = false;
	/**
	 * CountDown and StopAlarm both go through this handler, so removeCallbacks on it cancels them.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Loops by way of CountProc, which posts this again until the display reaches 00:00.
	 */
	private final Runnable CountDown = new Runnable(){
		public void run() {
			CountProc();
		}
	};

	/**
	 * Posted by Ring to end the ring after the configured number of seconds.
	 */
	private final Runnable StopAlarm = new Runnable(){
		public void run() {
			StopRing();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		FLO = (FrameLayout)findViewById(R.id.frameLayout1);
		surfaceScreen = (SurfaceScreen)findViewById(R.id.surfaceScreen1);

		// ボタンのイベントを定義
		findViewById(R.id.buttonMin).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AddTime(1, 0);
			}
		});
		findViewById(R.id.buttonSec).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AddTime(0, 1);
			}
		});
		findViewById(R.id.buttonReset).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				StopRun(0);
			}
		});
		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				OnClickStart();
			}
		});

		// 動作中のタイマーがあれば引き継ぐ
		Read_Run_Status();
		// Runs after Read_Run_Status so a restored run shows its current time left.
		ShowTime();
		// Handles a screen launched by the time-up intent when no instance was there to get
		// onNewIntent.
		CheckTimeUp(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// FLO の大きさが決まってから表示を始める。surfaceDestroyed の後は作り直す
		FLO.post(new Runnable(){
			public void run() {
				// A non-null executor means the display is already running, so a resume does not
				// build it again.
				if(SurfaceScreen.executor != null) return;
				// Scales the bitmaps to the frame, e.g. a 1200 px frame with iBmpSizeX 600 gives
				// 2.0.
				SurfaceScreen.fscXFinal = (float)FLO.getWidth() / SurfaceScreen.iBmpSizeX;
				surfaceScreen.init();
				SurfaceScreen.start();
			}
		});
		// onPause removed CountDown, so a running timer needs it posted again to resume redrawing.
		if(StartSeed != 0) mHandler.post(CountDown);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops redrawing while hidden; the scheduled alarm still covers the end of the run.
		mHandler.removeCallbacks(CountDown);
	}

	// ReceivedActivity から時間切れのインテントが届く
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CheckTimeUp(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item id 1 is the id onOptionsItemSelected checks for.
		menu.add(0, 1, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1){
			startActivity(new Intent(this, DetailedSettings.class));
		}
		return super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------
	// 停止中に設定時間へ分・秒を足す。分は 99 の次が 00、秒は 59 の次が 00
	public void AddTime(int iMin, int iSec){
		// The time can only change while stopped.
		if(StartSeed != 0) return;

		// Rounds up to whole seconds, e.g. 49500 ms counts as 50 s. Seconds never carry into
		// minutes: 99:59 plus one minute gives lMin (99+1)%100 = 0 and 00:59.
		long lSec = (SetSeed + 999) / 1000;
		long lMin = (lSec / 60 + iMin) % 100;
		lSec = (lSec % 60 + iSec) % 60;
		SetSeed = (lMin * 60 + lSec) * 1000;

		Write_Run_Status();
		ShowTime();
	}

	//----------------------------------------------------
	// スタート/ストップボタン。鳴っているアラームはすぐに止める
	public void OnClickStart(){
		// A ring is stopped without touching the run. A pause keeps the time left clamped at zero,
		// e.g. SetSeed 60000 after 10500 ms becomes 49500. Starting needs SetSeed above zero.
		if(bRinging){
			StopRing();
		}else if(StartSeed != 0){
			// 一時停止: 残り時間はそのまま残す
			StopRun(Math.max(0, SetSeed - (System.currentTimeMillis() - StartSeed)));
		}else if(SetSeed > 0){
			// Saved before the service starts so that ChangeNotify reads the new run state.
			StartSeed = System.currentTimeMillis();
			Write_Run_Status();
			startService(new Intent(this, ChangeNotify.class));

			// 時間切れの時刻に ReceivedActivity を呼び出す
			((AlarmManager)getSystemService(ALARM_SERVICE)).setExact(
					AlarmManager.RTC_WAKEUP, StartSeed + SetSeed, getAlarmIntent());
			// ChangeNotify と同じく 0.1秒後から数える
			mHandler.postDelayed(CountDown, 100);
		}
	}

	// 動作を止めて残り時間を lRemain にする。通知とアラームも取り消す
	public void StopRun(long lRemain){
		// Stopping covers a pause, a reset (0) and time-up, and it clears CountDown, the service
		// and the alarm together.
		SetSeed = lRemain;
		StartSeed = 0;
		mHandler.removeCallbacks(CountDown);
		stopService(new Intent(this, ChangeNotify.class));
		((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(getAlarmIntent());

		Write_Run_Status();
		ShowTime();
	}

	/**
	 * Built the same way each time, so the cancel in StopRun matches the PendingIntent set in
	 * OnClickStart.
	 */
	private PendingIntent getAlarmIntent(){
		// ReceivedActivity はこのインテントをそのまま MainActivity に渡す
		Intent intent = new Intent(this, ReceivedActivity.class);
		intent.putExtra("TimeUp", true);
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// 0.1秒ごとに残り時間を表示し、00:00 で時間切れにする
	public void CountProc(){
		// Tests the strings ShowTime just set; 00:00 appears only after the end has passed, e.g.
		// with SetSeed 60000, 500 ms left gives (500+1000)/1000 = 1, but 100 ms past gives
		// 900/1000 = 0.
		ShowTime();
		if(SurfaceScreen.strFUN.equals("00") && SurfaceScreen.strBYOU.equals("00")){
			TimeUp();
		}else{
			mHandler.postDelayed(CountDown, 100);
		}
	}

	//----------------------------------------------------
	// 残り時間を画面の数字に反映する
	public void ShowTime(){
		long lRemain;

		if(StartSeed == 0){
			// Stopped: rounds up, so 1 ms left still shows 00:01.
			lRemain = (SetSeed + 999) / 1000;
		}else{
			// ChangeNotify の makeNotifyString と同じく1秒足して切り捨て、通知と同じ表示にする
			lRemain = (SetSeed - (System.currentTimeMillis() - StartSeed) + 1000) / 1000;
			// Far past the end the sum goes negative, e.g. -2500 ms gives -1, which is held at 0.
			if(lRemain < 0) lRemain = 0;
		}
		SurfaceScreen.strFUN = ChangeNotify.rightstring("00" + (lRemain / 60), 2);
		SurfaceScreen.strBYOU = ChangeNotify.rightstring("00" + (lRemain % 60), 2);
	}

	private void CheckTimeUp(Intent intent){
		// The extra is the one getAlarmIntent adds.
		if(intent.getBooleanExtra("TimeUp", false)) TimeUp();
	}

	// 時間切れ: 動作を終えてアラームを鳴らす
	public void TimeUp(){
		// CountProc and the alarm intent both reach here; StopRun zeroes StartSeed, so the second
		// call does nothing and the alarm rings once.
		if(StartSeed == 0) return;
		StopRun(0);
		Ring();
	}

	//----------------------------------------------------
	// 設定画面で選ばれた通りにアラームを鳴らす
	public void Ring(){
		// Reread on each ring so that changes made in the settings take effect.
		Read_Config_File();

		// マナーモード時は iConfig_Sound_on_Silent が 0 鳴らす、1 振動のみ、2 鳴らさない
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Vibrate and silent modes both count as silent.
		boolean bSilent = am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		if(bSilent && iConfig_Sound_on_Silent == 2) return;

		if(bSilent && iConfig_Sound_on_Silent == 1){
			((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(iLoopTimeCnt[iConfig_LoopTime] * 1000);
		}else{
			mMpArr = null;
			// The chosen file is tried only for choice 1 with a non-empty path; otherwise mMpArr
			// stays null and the standard sound is used.
			if(iConfig_Sound == 1 && !strConfig_Sound.equals("")){
				try{
					mMpArr = new MediaPlayer();
					mMpArr.setDataSource(strConfig_Sound);
					mMpArr.prepare();
				}catch(Exception e){
					// 再生できないファイルの時は標準音を鳴らす
					Toast.makeText(this, "ERROR(0001)", Toast.LENGTH_LONG).show();
					mMpArr.release();
					mMpArr = null;
				}
			}
			if(mMpArr == null) mMpArr = MediaPlayer.create(this, R.raw.arr);
			// Loops until StopRing releases it.
			mMpArr.setLooping(true);
			mMpArr.start();
		}
		bRinging = true;
		// Index into iLoopTimeCnt, e.g. the default 1 gives 30 s, so 30000 ms.
		mHandler.postDelayed(StopAlarm, iLoopTimeCnt[iConfig_LoopTime] * 1000);
	}

	public void StopRing(){
		// Cancels a pending StopAlarm so it cannot fire after a manual stop; the vibrator is
		// cancelled whether or not it ran.
		mHandler.removeCallbacks(StopAlarm);
		bRinging = false;
		if(mMpArr != null){
			mMpArr.release();
			mMpArr = null;
		}
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).cancel();
	}

	//----------------------------------------------------
	// 動作状態の読み込み。キーがなければ今の値のまま
	public void Read_Run_Status(){
		SharedPreferences data = getApplicationContext().getSharedPreferences("Run_Status", MODE_PRIVATE);
		// The current fields are the defaults, so on first launch the state stays 0 and 0: stopped
		// at 00:00.
		SetSeed = data.getLong("SetSeed", SetSeed);
		StartSeed = data.getLong("StartSeed", StartSeed);
	}

	// 動作状態の保存。ChangeNotify が読む
	public void Write_Run_Status(){
		SharedPreferences.Editor e = getApplicationContext().getSharedPreferences("Run_Status", MODE_PRIVATE).edit();
		e.putLong("SetSeed", SetSeed);
		e.putLong("StartSeed", StartSeed);
		// commit writes synchronously, so the values are stored before this method returns.
		e.commit();
	}

	// 設定ファイルを読み出して変数にセットする
	public void Read_Config_File(){
		SharedPreferences CnfFile = getApplicationContext().getSharedPreferences("Timer_Config", MODE_PRIVATE);
		iConfig_LoopTime = CnfFile.getInt("iConfig_LoopTime", iConfig_LoopTime);
		iConfig_Sound = CnfFile.getInt("iConfig_Sound", iConfig_Sound);
		strConfig_Sound = CnfFile.getString("strConfig_Sound", strConfig_Sound);
		iConfig_Sound_on_Silent = CnfFile.getInt("iConfig_Sound_on_Silent", iConfig_Sound_on_Silent);
	}
}
