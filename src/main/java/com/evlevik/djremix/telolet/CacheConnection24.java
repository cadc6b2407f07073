/*
 * Called by the system on binding: connect fills Audio114724's service fields, disconnect clears
 * its flag and cache store.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and selects this screen's cache file.
 */
final class CacheConnection24 implements ServiceConnection
{
	CacheConnection24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		audio.connected = true;
		audio.audioCacheService.selectCacheFile("Audio114724_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheService is left holding its last reference; only the connected flag and
		// cacheStore are reset.
		audio.connected = false;
		audio.cacheStore = null;
	}

	final Audio114724 audio;
}
