package jp.renvilia.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import phone.MediaLibrary;

/** What the tests share: the app's start, its screens' controls and the passing of time. */
final class App {

	static ActivityController<MainActivity> start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** The screen the app asked to open last, started from the intent it gave and given the focus. */
	static <T extends Activity> T open(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError("opened " + intent.getComponent());
		}
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String shown() {
		return SurfaceScreen.strFUN + ":" + SurfaceScreen.strBYOU;
	}

	static void pass(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets the host play the standard sound and the given files; gives the players the app makes. */
	static List<MediaPlayer> players(String... files) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://jp.renvilia.timer/" + R.raw.arr),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		for (String file : files) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		return players;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Puts a track into the phone's media library. */
	static void addTrack(String title, String artist, String path, String duration) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.DURATION, duration);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	static Library setupMediaLibrary() {
		return Robolectric.setupContentProvider(Library.class, MediaStore.AUTHORITY);
	}

	/** The phone's media library, keeping the cursors it hands out so that a test can see them closed. */
	static class Library extends MediaLibrary {
		private final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}

		boolean allClosed() {
			for (Cursor cursor : cursors) {
				if (!cursor.isClosed()) return false;
			}
			return !cursors.isEmpty();
		}
	}
}
