package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that makes a track the default ringtone, notification or alarm sound. On its
 * worker thread it copies the track (an asset of the playlist's folder, or a file URL) into the
 * public folder of that sound type, adds it to the media store flagged for the type and sets it
 * as the default. It broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		AudioItem item = intent.getParcelableExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra("com.lanvetix.anyar.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// The public folder and the media store flag of each type.
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}

		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			copyTrack(item, folder, file);

			// A row left by an earlier copy of the same file is replaced.
			String path = file.getAbsolutePath();
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);
			Uri uri = getContentResolver().insert(contentUri, values);
			if (uri == null) {
				broadcast("com.lanvetix.anyar.SetRingtoneService.ERROR");
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			broadcast("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			broadcast("com.lanvetix.anyar.SetRingtoneService.ERROR");
		}
	}

	/**
	 * An asset is read from folder + "/" + uri (just uri when the folder is null or empty); any
	 * other track is read from its URL.
	 */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {

		String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
				out.write(buffer, 0, count);
		}
	}

	private void broadcast(String action) {

		sendBroadcast(new Intent(action));
	}
}
