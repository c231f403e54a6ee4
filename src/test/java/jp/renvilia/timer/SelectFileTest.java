/*
 * Robolectric tests of the track picker SelectFile, reached from the settings screen's file
 * button: it lists library tracks as "title / artist", filters them with the search text, stores a
 * picked track's path, refuses a track without a duration, and returns to the settings on back.
 * Setup inserts three tracks into App.Library and grants storage so the button opens the picker
 * directly.
 */
package jp.renvilia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectFileTest {

	private SelectFile picker;
	private ListView list;
	private SharedPreferences config;
	private App.Library library;

	/** Three tracks in the phone's library; the picker opened from the settings screen's file button. */
	@Before
	public void open() {
		library = App.setupMediaLibrary();
		App.addTrack("Morning", "Alice", "/sdcard/Music/morning.mp3", "95000");
		App.addTrack("Night", "Bob", "/sdcard/Music/night.mp3", "120000");
		// An empty duration is what trackWithoutDurationIsNotASoundFile relies on.
		App.addTrack("Notes", "Alice", "/sdcard/Documents/notes.ogg", "");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		config = App.prefs("Timer_Config");
		// Sound choice 1 enables the file button; loop index 3 must survive a pick untouched.
		config.edit().putInt("iConfig_LoopTime", 3).putInt("iConfig_Sound", 1).commit();

		shadowOf(App.start().get()).clickMenuItem(1);
		App.click(App.open(DetailedSettings.class), R.id.btnSelectSound);
		picker = App.open(SelectFile.class);
		list = picker.findViewById(R.id.listView1);
	}

	/**
	 * Reads the adapter's items as the text of each row.
	 */
	private List<String> listed() {
		ListAdapter adapter = list.getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
		return items;
	}

	@Test
	public void listsEveryTrackAsTitleAndArtist() {
		assertEquals(Arrays.asList("Morning / Alice", "Night / Bob", "Notes / Alice"), listed());
	}

	@Test
	public void searchKeepsTheMatchingTracks() {
		EditText text = picker.findViewById(R.id.searchtext);
		// "Alice" matches the artist of two tracks; an empty search brings back all three.
		text.setText("Alice");
		App.click(picker, R.id.buttonSearch);
		assertEquals(Arrays.asList("Morning / Alice", "Notes / Alice"), listed());
		text.setText("");
		App.click(picker, R.id.buttonSearch);
		assertEquals(3, listed().size());
	}

	@Test
	public void pickingATrackStoresItAndTheSettingsShowIt() {
		// Position 1 is the Night track.
		list.performItemClick(null, 1, 1);
		assertEquals("/sdcard/Music/night.mp3", config.getString("strConfig_Sound", ""));
		assertEquals(3, config.getInt("iConfig_LoopTime", -1));
		// The picker returns to the settings, which must show the picked file's name, title and
		// artist.
		EditText shown = App.open(DetailedSettings.class).findViewById(R.id.editText1);
		assertEquals("night.mp3\n(Night / Bob)", shown.getText().toString());
		assertTrue(library.allClosed());
	}

	@Test
	public void trackWithoutDurationIsNotASoundFile() {
		// Position 2 is Notes, which has no duration: a toast, nothing stored and no screen
		// started.
		list.performItemClick(null, 2, 2);
		assertEquals(picker.getString(R.string.notsoundfile), ShadowToast.getTextOfLatestToast());
		assertEquals("", config.getString("strConfig_Sound", ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void backKeyReturnsToTheSettings() {
		// Back must start the settings screen.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.open(DetailedSettings.class);
	}
}
