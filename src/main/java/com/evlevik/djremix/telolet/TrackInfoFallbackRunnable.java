package com.evlevik.djremix.telolet;

/**
 * Shows track-info dialog 2 without metadata: only the title and URL are set, and every other
 * field is blanked.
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
    Audio114976.resetTrackInfoUi(this.activity);
    Audio114976.clearTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoUrl = this.item.getUrl();
    Audio114976.prepareTrackDialog(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
