package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelLoadingListenerTwo
	implements DialogInterface.OnCancelListener
{
	final Audio116998 activity;

	CancelLoadingListenerTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	// Cancelling the progress dialog cancels the running fetch and drops the pending track.
	public final void onCancel(DialogInterface dialog)
	{
		if (this.activity.trackInfoTask != null)
		{
			this.activity.trackInfoTask.cancel(true);
			this.activity.trackInfoTask = null;
		}
		this.activity.pendingTrack = null;
	}
}
