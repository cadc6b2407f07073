package com.evlevik.djremix.telolet;

/**
 * Swaps dialog 3 for dialog 2 once a file's tags arrive. Title and description come from the item;
 * artist, album and year from the tags, or empty when there are none.
 */
final class MetadataCallback24 implements TrackInfoListener
{
	MetadataCallback24(Audio114724 a, AudioItem b) {
		audio = a;
		item = b;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 trackInfo) {
		audio.removeDialog(3);
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
		audio.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
		audio.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}

	final Audio114724 audio;
	final AudioItem item;
}
