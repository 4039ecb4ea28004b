package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * IntentService that writes the entries of the AudioCacheMap it is given (AUDIO_CACHE) to the
 * app's file FILENAME, then broadcasts SAVED, or ERROR when it can't, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.lanvetix.anyar.extra.AUDIO_CACHE");
		String outcome = "ERROR";
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				out.writeObject(cache.items);
				outcome = "SAVED";
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent result = new Intent("com.lanvetix.anyar.AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
