/*
 * Hands the bound cache service to the Audio114731 activity on connect and clears the bound flag
 * and cacheStore on disconnect.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
	final Audio114731 audio;

	CacheServiceConnection2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// The binder is expected to be a ServiceBinder wrapping an AudioCacheService; any other
		// binder throws ClassCastException.
		AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		audio.cacheService = cacheService;
		audio.cacheServiceBound = true;
		audio.cacheService.selectCacheFile("Audio114731_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// On disconnect, the bound flag is cleared, then cacheStore.
		audio.cacheServiceBound = false;
		audio.cacheStore = null;
	}
}
