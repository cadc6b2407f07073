package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset from trackInfoScrollY; the horizontal offset is always set to
 * 0.
 */
final class ScrollToPositionRunnable implements Runnable
{
    ScrollToPositionRunnable(Audio114718 a, ScrollView b) {
        audio = a;
        scrollView = b;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio114718 audio;
    final ScrollView scrollView;
}
