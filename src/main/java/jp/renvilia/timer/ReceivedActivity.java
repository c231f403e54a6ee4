/*
 * When its broadcast arrives, this receiver turns the screen on with a bright wake lock held for 5
 * seconds and forwards the received intent, extras included, to MainActivity.
 */
package jp.renvilia.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

//----------------------------------------------
// ブロードキャストレシーバー
public class ReceivedActivity extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, Intent intent){

		//----------------------------------------
		// 設定されたアラーム時間になった時には画面をオンにする

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wlScreenLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "AlarmManagerTestTag");

		// 5秒間ウェイクロックを保持する
		wlScreenLock.acquire(5000);

		intent.setClass(context, MainActivity.class);
		// A receiver's context is not an activity, so the new-task flag is needed to start
		// MainActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
