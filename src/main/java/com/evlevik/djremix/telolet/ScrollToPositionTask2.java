/*
 * Scrolls the given view to the activity's saved trackInfoScrollY, reading it when the task runs
 * rather than when it is built.
 */
package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
	final Audio114731 audio;
	final ScrollView scrollView;

	ScrollToPositionTask2(Audio114731 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
