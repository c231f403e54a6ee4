/*
 * Robolectric tests of the settings screen DetailedSettings, opened from the main screen's menu as
 * the app does. They check that stored Timer_Config values show on opening and that each control
 * writes its code back. They also cover the storage permission in front of the file picker, the
 * sound preview and its auto stop, the return to defaults, and how the chosen file's name, title
 * and artist are shown. App.Library serves as the media provider, so tests can insert tracks and
 * check that every cursor handed out was closed.
 */
package jp.renvilia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DetailedSettingsTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Path of the track that chooseFile inserts and stores.
	 */
	private static final String FILE = "/sdcard/Music/kitchen.mp3";

	private ShadowApplication app;
	private SharedPreferences config;
	private App.Library library;

	@Before
	public void setUp() {
		// Set up first so that any library query the screens make reaches this provider.
		library = App.setupMediaLibrary();
		app = shadowOf(RuntimeEnvironment.getApplication());
		config = App.prefs("Timer_Config");
	}

	/** Opens the settings from the main screen's menu, as the app does. */
	private DetailedSettings open() {
		// Menu item 1 starts the settings; App.open builds it from that intent and fails if
		// another screen was started.
		shadowOf(App.start().get()).clickMenuItem(1);
		DetailedSettings settings = App.open(DetailedSettings.class);
		// Runs work the screen posted while opening.
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/**
	 * Inserts the track with a duration and stores choice 1 with its path, so the next opening
	 * shows it as chosen.
	 */
	private void chooseFile(String title) {
		app.grantPermissions(STORAGE);
		App.addTrack(title, "Chef", FILE, "61000");
		config.edit().putInt("iConfig_Sound", 1).putString("strConfig_Sound", FILE).commit();
	}

	private static boolean checked(DetailedSettings settings, int id) {
		return ((RadioButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void opensShowingTheStoredSettings() {
		DetailedSettings settings = open();
		// Defaults: spinner position 1, standard sound (radioButton1), ring on silent
		// (radioButton5), with the file button disabled and the text gray.
		assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertTrue(checked(settings, R.id.radioButton1) && checked(settings, R.id.radioButton5));
		assertFalse(settings.findViewById(R.id.btnSelectSound).isEnabled());
		assertEquals(Color.GRAY, ((EditText) settings.findViewById(R.id.editText1)).getCurrentTextColor());

		chooseFile("Timer");
		// Stored loop index 3 and silent code 2 must select spinner position 3 and radioButton7;
		// choice 1 checks radioButton2, enables the button and turns the text blue.
		config.edit().putInt("iConfig_LoopTime", 3).putInt("iConfig_Sound_on_Silent", 2).commit();
		settings = open();
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertTrue(checked(settings, R.id.radioButton2) && checked(settings, R.id.radioButton7));
		assertTrue(settings.findViewById(R.id.btnSelectSound).isEnabled());
		assertEquals(Color.BLUE, ((EditText) settings.findViewById(R.id.editText1)).getCurrentTextColor());
	}

	@Test
	public void stopAfterTimeIsStoredAndStopsTheAlarm() {
		// Recorded before the main screen rings, so players.get(0) is its player.
		List<MediaPlayer> players = App.players();
		((Spinner) open().findViewById(R.id.spinner1)).setSelection(0);
		// Lets the spinner's selection listener run and store the choice.
		ShadowLooper.idleMainLooper();
		// Loop index 0 is 10 s in iLoopTimeCnt.
		assertEquals(0, config.getInt("iConfig_LoopTime", -1));

		MainActivity main = App.start().get();
		// A one-second run ends after about 1 s; 1500 + 9000 ms is still inside the 10 s ring, and
		// 1000 more ends it.
		App.click(main, R.id.buttonSec);
		App.click(main, R.id.buttonStart);
		App.pass(1500 + 9000);
		assertTrue(players.get(0).isPlaying());
		App.pass(1000);
		assertFalse(players.get(0).isPlaying());
	}

	@Test
	public void silentModeButtonsStoreTheirCodes() {
		DetailedSettings settings = open();
		int[] buttons = {R.id.radioButton6, R.id.radioButton7, R.id.radioButton5};
		// Pairs with buttons: radioButton6 stores 1, radioButton7 stores 2, radioButton5 stores 0.
		int[] codes = {1, 2, 0};
		for (int i = 0; i < buttons.length; i++) {
			App.click(settings, buttons[i]);
			assertEquals(codes[i], config.getInt("iConfig_Sound_on_Silent", -1));
		}
	}

	@Test
	public void soundChoiceIsStoredAndEnablesTheFileButton() {
		DetailedSettings settings = open();
		// Choosing the file (code 1) enables the file button; going back to code 0 disables it.
		App.click(settings, R.id.radioButton2);
		assertEquals(1, config.getInt("iConfig_Sound", -1));
		assertTrue(settings.findViewById(R.id.btnSelectSound).isEnabled());
		App.click(settings, R.id.radioButton1);
		assertEquals(0, config.getInt("iConfig_Sound", -1));
		assertFalse(settings.findViewById(R.id.btnSelectSound).isEnabled());
	}

	@Test
	public void fileButtonAsksForStorageThenOpensThePicker() {
		DetailedSettings settings = open();
		App.click(settings, R.id.radioButton2);
		// Without the storage permission the button asks for it instead of opening the picker.
		App.click(settings, R.id.btnSelectSound);
		assertEquals(STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

		app.grantPermissions(STORAGE);
		// A granted result opens the picker; once granted, the button opens it directly.
		settings.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		App.open(SelectFile.class);
		App.click(settings, R.id.btnSelectSound);
		App.open(SelectFile.class);
	}

	@Test
	public void refusedStorageIsExplainedOrSentToTheAppSettings() {
		DetailedSettings settings = open();
		int[] denied = {PackageManager.PERMISSION_DENIED};
		// When a rationale should be shown, a refusal brings the permission1 message.
		shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		settings.onRequestPermissionsResult(1, new String[] {STORAGE}, denied);
		assertEquals(settings.getString(R.string.permission1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Without a rationale, the permission2 dialog's positive button opens this app's details
		// in the system settings.
		shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		settings.onRequestPermissionsResult(1, new String[] {STORAGE}, denied);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.permission2), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
		assertEquals("package:jp.renvilia.timer", opened.getDataString());
	}

	@Test
	public void playButtonPlaysPausesStopsByItselfAndOnLeaving() throws InterruptedException {
		List<MediaPlayer> players = App.players();
		// Loop index 0 sets the preview's auto stop at 10 s.
		config.edit().putInt("iConfig_LoopTime", 0).commit();
		DetailedSettings settings = open();
		ImageButton play = settings.findViewById(R.id.buttonplay);

		// The first click plays the looping standard sound and shows the pause icon; the second
		// pauses it.
		App.click(settings, R.id.buttonplay);
		assertEquals(R.raw.arr, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		App.click(settings, R.id.buttonplay);
		assertFalse(players.get(0).isPlaying());

		// The third click releases player 0 and plays a new player 1.
		App.click(settings, R.id.buttonplay);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// A real wait, not looper time, is used for the auto stop; idling then runs what it
		// posted, and the icon returns to play.
		Thread.sleep(10500);
		ShadowLooper.idleMainLooper();
		assertFalse(players.get(1).isPlaying());
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		App.click(settings, R.id.buttonplay);
		assertTrue(players.get(2).isPlaying());
		// Leaving the screen stops a playing preview.
		settings.onPause();
		assertFalse(players.get(2).isPlaying());
	}

	@Test
	public void playButtonPlaysTheChosenFile() {
		// The file is registered as playable before the screen creates its player.
		List<MediaPlayer> players = App.players(FILE);
		chooseFile("Bell");
		App.click(open(), R.id.buttonplay);
		assertEquals(DataSource.toDataSource(FILE), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void backToDefaultsAsksFirst() {
		// Non-default values make the reset visible.
		config.edit().putInt("iConfig_LoopTime", 3).putInt("iConfig_Sound_on_Silent", 2).commit();
		DetailedSettings settings = open();
		shadowOf(settings).clickMenuItem(1);
		// Declining the confirmation keeps the stored values.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, config.getInt("iConfig_LoopTime", -1));

		shadowOf(settings).clickMenuItem(1);
		// Confirming restores loop index 1 and silent code 0 and rechecks radioButton5.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, config.getInt("iConfig_LoopTime", -1));
		assertEquals(0, config.getInt("iConfig_Sound_on_Silent", -1));
		assertTrue(checked(settings, R.id.radioButton5));
	}

	@Test
	public void chosenFileShowsItsNameTitleAndArtistWithShiftJisTitlesMended() {
		// The title is Shift_JIS bytes read as ISO-8859-1; the screen must still show it
		// correctly.
		byte[] sjis = "タイマー".getBytes(Charset.forName("SJIS"));
		chooseFile(new String(sjis, StandardCharsets.ISO_8859_1));
		DetailedSettings settings = open();
		EditText shown = settings.findViewById(R.id.editText1);
		// Shown as file name, a line break, then (title / artist).
		assertEquals("kitchen.mp3\n(タイマー / Chef)", shown.getText().toString());

		// A path missing from the library leaves the text empty on regaining focus.
		config.edit().putString("strConfig_Sound", "/sdcard/Music/gone.mp3").commit();
		settings.onWindowFocusChanged(true);
		assertEquals("", shown.getText().toString());
		// Requires at least one query and every cursor closed.
		assertTrue(library.allClosed());
	}

	@Test
	public void backKeyReturnsToTheMainScreen() {
		DetailedSettings settings = open();
		// Back starts the main screen; App.open fails if another screen was started.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.open(MainActivity.class);
	}
}
