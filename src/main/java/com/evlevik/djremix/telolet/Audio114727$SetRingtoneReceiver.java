/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts once Audio114727 registers it
 * in onStart, and changes no view or state for either one.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * Receives the ringtone service's result broadcasts; it takes no action.
	 */
	public class Audio114727$SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio114727 activity;
		
		/**
		 * Holds the activity that created and registered it.
		 */
		public Audio114727$SetRingtoneReceiver(Audio114727 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context ctx, Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();
			if (!"com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
