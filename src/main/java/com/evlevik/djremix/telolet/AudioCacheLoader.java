package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it
 * (AUDIO_CACHE), or ERROR when the file cannot be read. A file not saved yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		AudioCacheMap cache = new AudioCacheMap();
		String result = "LOADED";
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
			try {
				cache.items = (HashMap<String, CacheItem>) in.readObject();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException | ClassNotFoundException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		broadcastIntent.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, cache);
		sendBroadcast(broadcastIntent);
	}
}
