package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnableTwo
	implements Runnable
{
	final Audio116998 activity;

	ShowTrackInfoErrorRunnableTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	// Closes dialog 3 and says the track info could not be got.
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
