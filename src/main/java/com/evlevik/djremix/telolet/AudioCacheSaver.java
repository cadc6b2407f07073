package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map it is given (AUDIO_CACHE) to the app's private file FILENAME, then
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
		String result = "SAVED";
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		sendBroadcast(broadcastIntent);
	}
}
