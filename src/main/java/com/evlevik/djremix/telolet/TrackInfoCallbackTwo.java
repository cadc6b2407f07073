/*
 * The listener Audio116998 gives a tag fetch for one item. When the tags arrive, it clears the
 * pending fetch state and opens the track info dialog.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallbackTwo
	implements TrackInfoListener
{
	final Audio116998 activity;
	final AudioItem item;

	TrackInfoCallbackTwo(Audio116998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2: title and description from the item, artist, album and year from
	 * the tags (empty without them).
	 */
	@Override
	public final void onMetadataLoaded(TrackInfo2 trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.pendingTrack = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null trackInfo gives empty strings, but a non-null one can still pass null tags
		// through, since TrackInfo2 allows any tag to be null.
		this.activity.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
		this.activity.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
		this.activity.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// A zero offset makes ScrollToRunnableTwo open the new info at its top instead of at the
		// previous item's offset.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		this.activity.showDialog(2);
	}
}
