package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * IntentService that reads the app's file FILENAME, as AudioCacheSaver wrote it, into a new
 * AudioCacheMap, and broadcasts LOADED with FILENAME and the map (AUDIO_CACHE), or ERROR with
 * FILENAME when the file can't be read. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		Intent result = new Intent("com.lanvetix.anyar.AudioCacheLoader.broadcast.LOADED");
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved under this name yet
		} catch (Exception e) {
			e.printStackTrace();
			result.setAction("com.lanvetix.anyar.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);
		if (result.getAction().endsWith("LOADED"))
			result.putExtra("com.lanvetix.anyar.extra.AUDIO_CACHE", cache);
		sendBroadcast(result);
	}
}
