/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0, reading the value
 * when run executes.
 */
package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

final class ScrollToRunnable
    implements Runnable
{
    final ScrollView scrollView;

    final Audio114717 activity;

    ScrollToRunnable(Audio114717 audio114717, ScrollView scrollview)
    {
        activity = audio114717;
        scrollView = scrollview;
    }

    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
