package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of the track info view; the horizontal offset is set to 0.
 */
final class ScrollToRunnable24 implements Runnable
{
	ScrollToRunnable24(Audio114724 a, ScrollView b) {
		audio = a;
		scrollView = b;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}

	final Audio114724 audio;
	final ScrollView scrollView;
}
