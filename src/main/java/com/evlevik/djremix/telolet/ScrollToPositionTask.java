/*
 * Scrolls the given view to the activity's saved trackInfoScrollY, reading it when the task runs
 * rather than when it is built.
 */
package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	final Audio114729 audio;
	final ScrollView scrollView;

	ScrollToPositionTask(Audio114729 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
