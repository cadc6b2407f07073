/*
 * Fills Audio114731's track-info fields for one item from loaded metadata and opens dialog 2 in
 * place of dialog 3. Title and description come from the item; artist, album and year from the
 * result, or blank when it is null.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallback22 implements TrackInfoListener {
	final Audio114731 audio;
	final AudioItem item;

	TrackInfoCallback22(Audio114731 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 result) {
		audio.removeDialog(3);
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.getTitle();
		if (result != null) {
			audio.trackInfoArtist = result.getArtist();
			audio.trackInfoAlbum = result.getAlbum();
			audio.trackInfoYear = result.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
