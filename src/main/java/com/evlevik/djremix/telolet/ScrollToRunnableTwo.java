/*
 * Scrolls the given view to Audio116998's saved trackInfoScrollY with horizontal offset 0; the
 * offset is read at run time, not at construction.
 */
package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

final class ScrollToRunnableTwo
	implements Runnable
{
	final Audio116998 activity;
	final ScrollView scrollView;

	ScrollToRunnableTwo(Audio116998 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
