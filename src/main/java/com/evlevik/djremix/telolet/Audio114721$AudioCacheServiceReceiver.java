package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver for notifications from the audio cache service.
 */
public class Audio114721$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio114721 activity;

	/**
	 * Receives cache service broadcasts but changes nothing in the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
