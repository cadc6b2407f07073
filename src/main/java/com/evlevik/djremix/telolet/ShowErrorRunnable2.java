package com.evlevik.djremix.telolet;

import android.widget.Toast;

/**
 * Closes Audio114727's dialog 3 and tells the user the track info could not be fetched.
 */
final class ShowErrorRunnable2 implements Runnable
{
	ShowErrorRunnable2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio114727 activity;
}
