package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of the track info view; the horizontal offset is set to 0.
 */
final class ScrollToPositionRunnableAlt implements Runnable
{
	ScrollToPositionRunnableAlt(Audio114721 a, ScrollView b) {
		audio = a;
		scrollView = b;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}

	final Audio114721 audio;
	final ScrollView scrollView;
}
