/*
 * Receives the loaded metadata for one item and replaces loading dialog 3 with track-info dialog
 * 2. The title and description come from the item itself.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallback3
  implements TrackInfoListener
{
  final Audio114976 activity;
  final AudioItem item;
  
  TrackInfoCallback3(Audio114976 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fills track-info dialog 2 from the metadata. A null result leaves artist, album and year
   * empty, so only the title and description show.
   */
  @Override
  public final void onMetadataLoaded(TrackInfo2 trackinfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    if (trackinfo != null)
    {
      this.activity.trackInfoArtist = trackinfo.getArtist();
      this.activity.trackInfoAlbum = trackinfo.getAlbum();
      this.activity.trackInfoYear = trackinfo.getYear();
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Clearing pendingLoadTask makes any later cancel of dialog 3 a no-op in
    // CancelLoadingListener.
    this.activity.pendingLoadTask = null;
    this.activity.showDialog(2);
  }
}
