/*
 * Broadcast receiver that onStart registers for the ringtone service's set and error actions;
 * onReceive only compares the action and changes no activity state.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the set ringtone service's broadcasts.
 */
public class Audio116998$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Owning activity, set once in the constructor.
     */
    final Audio116998 activity;

    public Audio116998$SetRingtoneReceiver(Audio116998 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action);
        }
    }
}
