package com.evlevik.djremix.telolet;

import android.view.View;

/**
 * Flips Audio114727's current-time label between visible and invisible on each run; blinkVisible
 * holds the phase, true meaning the next run shows the label.
 */
final class BlinkRunnable4 implements Runnable
{
	BlinkRunnable4(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}

	final Audio114727 activity;
}
