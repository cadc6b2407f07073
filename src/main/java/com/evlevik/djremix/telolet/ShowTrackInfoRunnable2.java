package com.evlevik.djremix.telolet;

/**
 * Opens Audio114727's dialog 2 without tags, when a bundled file cannot be opened: only title and
 * description come from the item.
 */
final class ShowTrackInfoRunnable2 implements Runnable
{
	ShowTrackInfoRunnable2(Audio114727 a, AudioItem b) {
		activity = a;
		item = b;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio114727 activity;
	final AudioItem item;
}
