/*
 * Robolectric tests of the main screen: the digit display's setup against the frame and its
 * rebuild after the surface is destroyed, the minute and second buttons with their wrapping, the
 * countdown and pause, the start at zero, the notification service, a running timer surviving a
 * recreated screen, and the menu. Each test starts from a fresh MainActivity built by App.start,
 * and time is advanced by idling the main looper.
 */
package jp.renvilia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ShadowApplication app;

	@Before
	public void start() {
		controller = App.start();
		main = controller.get();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	private void press(int id, int times) {
		for (int i = 0; i < times; i++) App.click(main, id);
	}

	@Test
	public void displayFitsTheFrameOnceLaidOutAndAgainAfterTheSurfaceIsDestroyed() {
		SurfaceScreen screen = main.findViewById(R.id.surfaceScreen1);
		// Destroying the surface clears the digit bitmaps; a new screen builds them again, scaled
		// to the frame width over 600.
		screen.surfaceDestroyed(screen.getHolder());
		assertNull(SurfaceScreen.bmpNUM[9]);

		main = App.start().get();
		assertEquals(MainActivity.FLO.getWidth() / 600f, SurfaceScreen.fscXFinal, 0f);
		assertNotNull(SurfaceScreen.bmpNUM[9]);

		screen = main.findViewById(R.id.surfaceScreen1);
		screen.surfaceDestroyed(screen.getHolder());
		// After a destroy the executor is null, so the post in onResume builds the display again.
		assertNull(SurfaceScreen.executor);
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertNotNull(SurfaceScreen.executor);
		assertNotNull(SurfaceScreen.bmpNUM[9]);
	}

	@Test
	public void minuteAndSecondButtonsWrapAndResetClears() {
		// 2 minutes and 3 seconds show 02:03; 58 more seconds give 61 % 60 = 01 without carrying,
		// and 98 more minutes give 100 % 100 = 00.
		press(R.id.buttonMin, 2);
		press(R.id.buttonSec, 3);
		assertEquals("02:03", App.shown());
		press(R.id.buttonSec, 58);
		assertEquals("02:01", App.shown());
		press(R.id.buttonMin, 98);
		assertEquals("00:01", App.shown());
		press(R.id.buttonReset, 1);
		assertEquals("00:00", App.shown());
	}

	@Test
	public void startCountsDownAndStopPausesWithTheTimeLeft() {
		press(R.id.buttonMin, 1);
		press(R.id.buttonStart, 1);
		assertEquals(60000, App.prefs("Run_Status").getLong("SetSeed", 0));
		assertEquals(ChangeNotify.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// 49500 ms left shows (49500+1000)/1000 = 50, so 00:50; the second button is ignored while
		// running.
		App.pass(10500);
		assertEquals("00:50", App.shown());
		press(R.id.buttonSec, 1);
		assertEquals("00:50", App.shown());

		// The pause stops the service and freezes the display; after restarting, 10 s more reach
		// 00:40.
		press(R.id.buttonStart, 1);
		assertEquals(ChangeNotify.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		App.pass(20000);
		assertEquals("00:50", App.shown());
		press(R.id.buttonStart, 1);
		App.pass(10000);
		assertEquals("00:40", App.shown());
	}

	@Test
	public void startAtZeroDoesNothing() {
		// With no time set the start button starts nothing and saves nothing.
		press(R.id.buttonStart, 1);
		App.pass(1000);
		assertNull(app.getNextStartedService());
		assertEquals(0, App.prefs("Run_Status").getLong("StartSeed", 0));
		assertEquals("00:00", App.shown());
	}

	@Test
	public void notificationShowsTheTimeLeftAndBringsBackTheScreen() {
		press(R.id.buttonMin, 3);
		press(R.id.buttonStart, 1);
		ServiceController<ChangeNotify> service =
				Robolectric.buildService(ChangeNotify.class, app.getNextStartedService()).create().startCommand(0, 1);
		// 180000 - 25500 leaves 154500 ms, shown as 155 s, so 02:35.
		App.pass(25500);
		service.get().CountProc();

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("02:35", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.noticon02, notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Ends the service so it does not carry into other tests.
		service.destroy();
	}

	@Test
	public void reopenedScreenShowsTheRunningCountdown() {
		press(R.id.buttonMin, 1);
		press(R.id.buttonStart, 1);
		App.pass(5500);
		// 5.5 s into the run the screen is destroyed; the new one reads Run_Status and shows 54500
		// ms left as 00:55, then 00:45 after 10 s.
		controller.pause().stop().destroy();

		App.start();
		assertEquals("00:55", App.shown());
		App.pass(10000);
		assertEquals("00:45", App.shown());
	}

	@Test
	public void menuOpensTheSettings() {
		// Menu item 1 must start the settings screen.
		shadowOf(main).clickMenuItem(1);
		assertNotNull(App.open(DetailedSettings.class));
	}
}
