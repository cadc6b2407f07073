/*
 * Declares a broadcast receiver for the audio cache service. Its onReceive ignores every broadcast
 * it gets.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class Audio114727$AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio114727 activity;
		@Override
		public void onReceive(Context ctx, Intent broadcastIntent) {
		}
	}
