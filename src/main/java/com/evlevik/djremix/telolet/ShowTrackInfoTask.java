package com.evlevik.djremix.telolet;

final class ShowTrackInfoTask implements Runnable {
	final Audio114729 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio114729 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the metadata callback without a result. Only title and description come from
		// the item, and every other field is empty.
		audio.removeDialog(3);
		Audio114729.clearPendingTrackItem(audio);
		Audio114729.clearTrackInfoTask(audio);

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio114729.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
