package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio114727's connection to AudioCacheService; it selects this screen's own cache file.
 */
final class CacheConnection2 implements ServiceConnection
{
	CacheConnection2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.cacheServiceBound = true;
		activity.cacheService.selectCacheFile("Audio114727_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// cacheService keeps its last reference; only the bound flag is cleared.
		activity.cacheServiceBound = false;
		activity.cacheStore = null;
	}

	final Audio114727 activity;
}
