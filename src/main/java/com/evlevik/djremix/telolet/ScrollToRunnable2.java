/*
 * Scrolls the track-info scroll view to the stored vertical offset trackInfoScrollY, always at
 * horizontal position 0.
 */
package com.evlevik.djremix.telolet;

import android.widget.ScrollView;

final class ScrollToRunnable2
  implements Runnable
{
  final Audio114976 activity;
  final ScrollView scrollView;
  
  ScrollToRunnable2(Audio114976 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }
  
  public final void run()
  {
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
