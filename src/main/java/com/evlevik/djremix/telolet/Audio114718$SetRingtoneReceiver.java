/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the Audio114718 screen,
 * which registers it in onStart and unregisters it in onStop; onReceive reads only the action.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114718$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio114718 owner;

  public Audio114718$SetRingtoneReceiver(Audio114718 owner)
  {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action);
    }
  }
}
