/*
 * Binds Audio116998 to AudioCacheService: on connect it keeps the service and marks it bound, on
 * disconnect it clears the bound flag and cacheStore.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionTwo
	implements ServiceConnection
{
	final Audio116998 activity;

	CacheServiceConnectionTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	// The screen's own cache file is selected as soon as the service is bound.
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		this.activity.cacheServiceBound = true;
		this.activity.audioCacheService.selectCacheFile("Audio116998_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		// audioCacheService is not cleared, so it keeps pointing at the last bound service after a
		// disconnect.
		this.activity.cacheServiceBound = false;
		this.activity.cacheStore = null;
	}
}
