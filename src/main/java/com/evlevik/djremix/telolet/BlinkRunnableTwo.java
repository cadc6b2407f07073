package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkRunnableTwo
	implements Runnable
{
	final Audio116998 activity;

	BlinkRunnableTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	// Toggles the current-time label on each run; isUpdating is true when it was hidden last.
	public final void run()
	{
		if (this.activity.timeCurrentView != null)
		{
			if (this.activity.isUpdating)
				this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			this.activity.isUpdating = !this.activity.isUpdating;
		}
	}
}
