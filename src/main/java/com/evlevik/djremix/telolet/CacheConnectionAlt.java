/*
 * Hands the Audio114718 activity its AudioCacheService when the binder connects, marks it bound
 * and selects the cache file Audio114718_cache.dat; on disconnect it clears cacheServiceBound and
 * calls clearCacheStore.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnectionAlt
    implements ServiceConnection
{
    final Audio114718 activity;

    CacheConnectionAlt(Audio114718 audio114718)
    {
        activity = audio114718;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The casts expect a ServiceBinder whose getService returns an AudioCacheService; any
        // other binder throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.selectCacheFile("Audio114718_cache.dat");
        Audio114718.debugCache();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheServiceBound = false;
        Audio114718.clearCacheStore(activity);
        Audio114718.debugCache();
    }
}
