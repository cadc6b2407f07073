/*
 * Broadcast receiver that, on any intent, calls Audio114717.debugCache and ignores the boolean it
 * returns.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114717$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio114717 owner;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Audio114717.debugCache();
  }
}
