package com.evlevik.djremix.telolet;

/**
 * Swaps Audio114727's dialog 3 for dialog 2 once a file's tags arrive. A null result blanks artist,
 * album and year; title and description come from the item.
 */
final class TrackInfoCallback4 implements TrackInfoListener
{
	TrackInfoCallback4(Audio114727 a, AudioItem b) {
		activity = a;
		item = b;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}

	final Audio114727 activity;
	final AudioItem item;
}
