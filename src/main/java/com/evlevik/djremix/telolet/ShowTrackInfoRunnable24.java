package com.evlevik.djremix.telolet;

/**
 * Shows dialog 2 with only the item's title and description, when its tags could not be read.
 */
final class ShowTrackInfoRunnable24 implements Runnable
{
	ShowTrackInfoRunnable24(Audio114724 a, AudioItem b) {
		audio = a;
		item = b;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio114724 audio;
	final AudioItem item;
}
