/*
 * Same hand-off for Audio116998: dialog 3 is removed first, then setTrackInfo fills the fields,
 * the scroll offset returns to 0 and showingTrackInfo is raised before dialog 2 is shown.
 */
package com.evlevik.djremix.telolet;

/**
 * Replaces dialog 3 with track-info dialog 2 built from the load result.
 */
final class PlayTrackRunnableTwo
  implements Runnable
{
	final LoadResult result;
	final AudioItem item;
	final Audio116998 activity;

  PlayTrackRunnableTwo(Audio116998 activity, AudioItem audioitem, LoadResult result)
  {
    this.activity = activity;
    this.item = audioitem;
    this.result = result;
  }

  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.setTrackInfo(this.item, this.result);
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
