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

	// Toggles the current-time label on each run; blinkVisible is true when the next run shows it.
	public final void run()
	{
		if (this.activity.timeCurrentView != null)
		{
			if (this.activity.blinkVisible)
				this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
