package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of Audio114727's track info view.
 */
final class ScrollToRunnable3 implements Runnable
{
	ScrollToRunnable3(Audio114727 a, ScrollView b) {
		activity = a;
		scrollView = b;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

	final Audio114727 activity;
	final ScrollView scrollView;
}
