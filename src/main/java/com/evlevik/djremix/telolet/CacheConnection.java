/*
 * Hands the activity its AudioCacheService when the binder connects, marks it bound and selects
 * the cache file Audio114717_cache.dat; on disconnect it clears cacheServiceBound and calls
 * clearCacheStore.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection
    implements ServiceConnection
{
    final Audio114717 activity;

    CacheConnection(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The casts expect a ServiceBinder whose getService returns an AudioCacheService; any
        // other binder throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.selectCacheFile("Audio114717_cache.dat");
        Audio114717.debugCache();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheServiceBound = false;
        Audio114717.clearCacheStore(activity);
        Audio114717.debugCache();
    }
}
