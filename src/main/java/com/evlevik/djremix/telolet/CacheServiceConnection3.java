/*
 * Links the activity to the cache service. On connect it stores the service, raises
 * cacheServiceBound and selects the activity's cache file. On disconnect it lowers the flag and
 * drops cacheStore.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
  implements ServiceConnection
{
	 final Audio114976 activity;

  CacheServiceConnection3(Audio114976 activity)
  {
    this.activity = activity;
  }

  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.activity.cacheServiceBound = true;
    this.activity.audioCacheService.selectCacheFile("Audio114976_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.cacheServiceBound = false;
    this.activity.cacheStore = null;
  }
}
