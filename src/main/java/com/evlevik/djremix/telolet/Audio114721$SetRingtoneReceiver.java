package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver to receive notification of various events from the SetRingtone service.
 */
public class Audio114721$SetRingtoneReceiver extends BroadcastReceiver
{
	public Audio114721$SetRingtoneReceiver(Audio114721 audioListActivity)
	{
		activity = audioListActivity;
	}

	final Audio114721 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// These two actions match the filter built in onStart; both are received without changing
		// the activity.
		if ( "com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals( action ) )
		{
			// Nothing to do when the ringtone is set.
		}
		else if ( "com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals( action ) )
		{
			// Errors are not handled here.
		}
	}
}
