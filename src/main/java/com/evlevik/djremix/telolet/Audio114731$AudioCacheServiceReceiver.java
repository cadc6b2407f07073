/*
 * Broadcast receiver that holds a reference to the player screen; its onReceive takes no action
 * for any intent.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114731$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio114731 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
