/*
 * Broadcast receiver that the list screen registers in onStart for the ringtone service's
 * RINGTONE_SET and ERROR actions and unregisters in onStop. It holds the screen it was made for
 * and tells the two actions apart by comparing the intent's action string.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114729$SetRingtoneReceiver extends BroadcastReceiver
{

    /**
     * Set once by the constructor. The screen makes a new receiver whenever it has none
     * registered, so each instance serves one start-to-stop span of that screen.
     */
    final Audio114729 activity;

    public Audio114729$SetRingtoneReceiver(Audio114729 audio114729)
    {
        activity = audio114729;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Compared with the literal on the left, so a broadcast with no action matches neither
        // branch instead of throwing.
        final String action = intent.getAction();
        if("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action))
            ;
        else
        if("com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action))
            ;
    }
}
