/*
 * Clears the pending fetch (pendingTrack and trackInfoTask) before filling the fields. Artist,
 * album, year and stream status are left blank.
 */
package com.evlevik.djremix.telolet;

/**
 * Shows dialog 2 with only the item's title and description, when its asset cannot be opened.
 */
final class TrackInfoFallbackRunnableTwo
	implements Runnable
{
	final Audio116998 activity;
	final AudioItem item;

	TrackInfoFallbackRunnableTwo(Audio116998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.pendingTrack = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// Zero makes ScrollToRunnableTwo restore the top of the view, not an earlier item's
		// offset.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
