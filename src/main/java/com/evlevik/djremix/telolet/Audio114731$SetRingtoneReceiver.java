/*
 * Listens for the ringtone service's result broadcasts on behalf of the player screen. It matches
 * the success and error actions but takes no action for either one, nor for any other action.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114731$SetRingtoneReceiver extends BroadcastReceiver
{

    final Audio114731 activity;

    public Audio114731$SetRingtoneReceiver(Audio114731 audio114731)
    {
        activity = audio114731;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action))
            ;
        else
        if("com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action))
            ;
    }
}
