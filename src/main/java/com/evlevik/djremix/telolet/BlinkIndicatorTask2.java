/*
 * Toggles the Audio114731 currentTimeView on each run, so reposting the task makes it flash; a
 * null view is skipped.
 */
package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkIndicatorTask2 implements Runnable {
	final Audio114731 audio;

	BlinkIndicatorTask2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped after applying, so the next run shows the opposite state.
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
