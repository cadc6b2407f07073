/*
 * Toggles the Audio114729 blink view on each run, so reposting the task makes it flash; a null
 * view is skipped.
 */
package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
	final Audio114729 activity;

	BlinkIndicatorTask(Audio114729 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.blinkView != null) {
			if (activity.blinkVisible) {
				activity.blinkView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			// Flipped after applying, so the next run shows the opposite state.
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
