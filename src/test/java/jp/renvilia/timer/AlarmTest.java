/*
 * Robolectric tests of the end of a run: scheduling and cancelling the exact alarm, the alarm
 * intent ending a run on a live or a recreated screen, and how Ring chooses between the standard
 * sound, a chosen file, vibration or silence. Each test gets a fresh MainActivity, and App.players
 * records players in creation order, so players.get(n) is the nth one the app made. Time moves by
 * idling the main looper, so the posted countdown and ring stop run without real waiting.
 */
package jp.renvilia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Registered as playable by App.players, so setDataSource on it succeeds.
	 */
	private static final String FILE = "/sdcard/Music/bell.mp3";

	private Context context;
	private List<MediaPlayer> players;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() {
		context = RuntimeEnvironment.getApplication();
		// Set before the screen starts so that every player the app creates is recorded.
		players = App.players(FILE);
		controller = App.start();
		main = controller.get();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Sets 01:00 and starts, giving a 60000 ms run.
	 */
	private void startOneMinute() {
		App.click(main, R.id.buttonMin);
		App.click(main, R.id.buttonStart);
	}

	/** Runs a one-minute timer until it is up, with the ringer and sound as given. */
	private void timeUp(int ringerMode, int soundOnSilent, int sound, String file) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
		// Written before the start because Ring reads Timer_Config only at time-up.
		App.prefs("Timer_Config").edit().putInt("iConfig_Sound_on_Silent", soundOnSilent)
				.putInt("iConfig_Sound", sound).putString("strConfig_Sound", file).commit();
		startOneMinute();
		// Half a second past the minute covers the 100 ms polling and ShowTime's rounding, which
		// shows 00:00 only after the end.
		App.pass(60500);
	}

	private ShadowMediaPlayer.State state(int player) {
		return shadowOf(players.get(player)).getState();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void startSchedulesTheAlarmAndStopOrResetCancelsIt() {
		startOneMinute();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is StartSeed plus the 60000 ms set.
		assertEquals(App.prefs("Run_Status").getLong("StartSeed", 0) + 60000, alarm.triggerAtTime);
		assertEquals(ReceivedActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Pausing cancels the alarm; the next clicks start again and reset, and a reset must also
		// leave no alarm.
		App.click(main, R.id.buttonStart);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		App.click(main, R.id.buttonStart);
		App.click(main, R.id.buttonReset);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void receivedAlarmEndsTheRunOnTheRunningOrANewScreen() {
		startOneMinute();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// Hands the activity start that the fired alarm produced to the running screen, which
		// reaches CheckTimeUp through onNewIntent.
		controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("00:00", App.shown());
		assertEquals(0, App.prefs("Run_Status").getLong("SetSeed", -1));
		assertEquals(0, App.prefs("Run_Status").getLong("StartSeed", -1));
		assertEquals(ChangeNotify.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));

		// This click stops the ring. The screen is then destroyed mid-run, and App.open builds a
		// new one from the started intent, so onCreate handles the time-up.
		App.click(main, R.id.buttonStart);
		startOneMinute();
		controller.pause().stop().destroy();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		App.open(MainActivity.class);
		assertEquals("00:00", App.shown());
		assertEquals(0, App.prefs("Run_Status").getLong("StartSeed", -1));
		// Player 1 is the second ring's player; player 0 belonged to the first.
		assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
	}

	@Test
	public void standardSoundLoopsUntilTheStopAfterTime() {
		// In normal ringer mode the silent setting is ignored; the default loop index 1 gives 30
		// s, so after 29 s the sound is still playing and one more second ends it.
		timeUp(AudioManager.RINGER_MODE_NORMAL, 2, 0, "");
		assertEquals(R.raw.arr, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isLooping());
		App.pass(29000);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
		App.pass(1000);
		assertEquals(ShadowMediaPlayer.State.END, state(0));
	}

	@Test
	public void chosenFileRings() {
		timeUp(AudioManager.RINGER_MODE_NORMAL, 0, 1, FILE);
		assertEquals(DataSource.toDataSource(FILE), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
	}

	@Test
	public void missingFileIsToldAndTheStandardSoundRings() {
		String missing = "/sdcard/Music/gone.mp3";
		// Makes setDataSource throw for this path, so Ring shows the toast, releases player 0 and
		// rings with a new standard-sound player 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
		timeUp(AudioManager.RINGER_MODE_NORMAL, 0, 1, missing);
		assertEquals("ERROR(0001)", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.arr, shadowOf(players.get(1)).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
	}

	@Test
	public void silentPhoneRingsWhenSetToRing() {
		// Setting 0 rings even in silent mode.
		timeUp(AudioManager.RINGER_MODE_SILENT, 0, 0, "");
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
	}

	@Test
	public void silentPhoneOnlyVibratesWhenSetTo() {
		// Vibrate mode counts as silent; setting 1 vibrates without creating a player.
		timeUp(AudioManager.RINGER_MODE_VIBRATE, 1, 0, "");
		assertTrue(players.isEmpty());
		assertTrue(vibrating());
	}

	@Test
	public void silentPhoneStaysQuietWhenSetTo() {
		// Setting 2 leaves no player and no vibration.
		timeUp(AudioManager.RINGER_MODE_SILENT, 2, 0, "");
		assertTrue(players.isEmpty());
		assertFalse(vibrating());
	}

	@Test
	public void startStopButtonStopsTheRingAtOnce() {
		timeUp(AudioManager.RINGER_MODE_NORMAL, 0, 0, "");
		// While ringing, the start button only stops the ring and starts no new run, so the
		// display stays 00:00.
		App.click(main, R.id.buttonStart);
		assertEquals(ShadowMediaPlayer.State.END, state(0));
		assertEquals("00:00", App.shown());

		// The same button also ends a vibration-only ring.
		timeUp(AudioManager.RINGER_MODE_VIBRATE, 1, 0, "");
		App.click(main, R.id.buttonStart);
		assertFalse(vibrating());
	}
}
