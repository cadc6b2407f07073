package com.evlevik.djremix.telolet;

/**
 * Swaps dialog 3 for track-info dialog 2, filled from the load result, then starts this item's
 * download.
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
    // Dialog 3 is removed first so the two dialogs are never shown together.
    this.activity.removeDialog(3);
    Audio114976.resetTrackInfo(this.activity, this.item, this.result);
    Audio114976.prepareTrackDialog(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Audio114976.startDownload(this.activity, this.item.getKey());
  }
}
