/*
 * trackInfoScrollY is reset to 0 and showingTrackInfo is raised before showDialog(2), so a
 * ScrollToRunnable2 run afterwards scrolls the info view to the top.
 */
package com.evlevik.djremix.telolet;

/**
 * Swaps dialog 3 for track-info dialog 2, filled from the load result.
 */
final class PlayTrackRunnable3
  implements Runnable
{
  final LoadResult result;
  final AudioItem item;
  final Audio114976 activity;
  
  PlayTrackRunnable3(Audio114976 activity, AudioItem audioitem, LoadResult result)
  {
    this.activity = activity;
    this.item = audioitem;
    this.result = result;
  }

  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.fillTrackInfo(this.item, this.result);
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
