/*
 * On connect, takes the cache service from the binder, marks the connection bound and immediately
 * selects the Audio114721_cache.dat file on it. On disconnect, clears bound and cacheStore.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
    CacheServiceConnection(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.bound = true;
        audio.audioCacheService.selectCacheFile("Audio114721_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.bound = false;
        audio.cacheStore = null;
    }

    final Audio114721 audio;
}
