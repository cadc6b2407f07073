/*
 * Broadcast receiver with a field for the owning activity; its onReceive body is empty, so a
 * delivered intent changes nothing.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts.
 */
public class Audio116998$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio116998 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
