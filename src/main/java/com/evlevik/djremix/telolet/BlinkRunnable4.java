package com.evlevik.djremix.telolet;

import android.view.View;

/**
 * Flips Audio114727's current-time label between visible and invisible on each run; stopRequested
 * holds the phase, true meaning the label is hidden.
 */
final class BlinkRunnable4 implements Runnable
{
	BlinkRunnable4(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.stopRequested) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.stopRequested = !activity.stopRequested;
		}
	}

	final Audio114727 activity;
}
