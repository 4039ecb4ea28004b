/*
 * Runs SetRingtoneService's onHandleIntent directly under Robolectric, against a media store held
 * in memory, and checks both the one broadcast it sends and what it leaves behind. Each call goes
 * through set(), which builds the intent, runs the service and returns the broadcast action
 * without its prefix. The tests then check the copied file in the public directory, the media row
 * the default sound points to, and that a missing asset leaves no file and no row.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService sent what the screens send, for an asset of Audio290993's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The asset folder, passed to the service as an extra and read by the test to get the expected
	 * bytes.
	 */
	static final String FOLDER = "Audio290993/playlist_773901_647135_290993";
	/**
	 * Prefix of the service's extra keys and broadcast actions; set() strips it, so results read
	 * as "RINGTONE_SET" or "ERROR".
	 */
	static final String EXTRA = "com.lanvetix.anyar.SetRingtoneService.";

	/**
	 * The media store: keeps the inserted rows, each known by its index.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * A row's list index is the ID in the URI insert returns, so parseId on a stored URI finds
		 * its row.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// IDs count from 0: the first insert gets ID 0, and the third loop pass's row gets ID
			// 2.
			return ContentUris.withAppendedId(uri, rows.size() - 1);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under the authority "media", so MediaStore's content URIs reach this provider.
	 */
	private final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");

	private String set(String uri, int type) {
		// The loop calls set three times in one test, so old broadcasts are cleared first;
		// otherwise the count check below would see earlier ones.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem(uri, "Track 1", null, AudioItem.TrackType.ASSET))
				.putExtra(EXTRA + "AUDIO_FOLDER", FOLDER).putExtra(EXTRA + "RINGTONE_TYPE", type);
		// Called synchronously after create(), so the service's work and broadcast are done before
		// they are read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0).getAction().replace(EXTRA, "");
	}

	@Test
	public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception {
		byte[] track;
		try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav")) {
			track = new byte[in.available()];
			in.read(track);
		}
		String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// i picks matching entries of the three arrays; at i = 1 the Notifications directory,
		// IS_NOTIFICATION and TYPE_NOTIFICATION go together.
		for (int i = 0; i < 3; i++) {
			assertEquals("RINGTONE_SET", set("track1.wav", types[i]));
			File file = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "track1.wav");
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = media.rows.get((int) ContentUris.parseId(sound));
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			// A device's RingtoneManager takes only a sound whose MIME type is audio.
			assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			// Only the flag for this type is true; the other two must be absent (null), not false.
			for (String flag : flags)
				assertEquals(flag.equals(flags[i]) ? true : null, row.getAsBoolean(flag));
		}
	}

	@Test
	public void aMissingAssetGivesError() {
		// A missing asset must give ERROR, with no file written and no row inserted.
		assertEquals("ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
		assertTrue(media.rows.isEmpty());
	}
}
