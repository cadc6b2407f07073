/*
 * Fills Audio114729's track-info fields for one item from loaded metadata and opens dialog 2 in
 * place of dialog 3. Title and description always come from the item; artist, album and year come
 * from the result, or are blank when it is null. Shoutcast is always blank.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallback2 implements TrackInfoListener {
	final Audio114729 audio;
	final AudioItem item;

	TrackInfoCallback2(Audio114729 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 result) {
		audio.removeDialog(3);

		Audio114729.clearPendingTrackItem(audio);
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
		Audio114729.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;

		Audio114729.clearTrackInfoTask(audio);

		audio.showDialog(2);
	}
}
