package com.evlevik.djremix.telolet;

/**
 * Shows track-info dialog 2 without metadata: only the title and description are set, and every
 * other field is blanked.
 */
final class TrackInfoFallbackRunnable
  implements Runnable
{
	 final Audio114976 activity;
	  final AudioItem item;

  TrackInfoFallbackRunnable(Audio114976 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void run()
  {
    // Dialog 3 is removed before the blank dialog is shown in its place.
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.pendingLoadTask = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
