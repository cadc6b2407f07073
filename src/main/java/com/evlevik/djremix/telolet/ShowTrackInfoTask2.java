package com.evlevik.djremix.telolet;

final class ShowTrackInfoTask2 implements Runnable {
	final Audio114731 audio;
	final AudioItem item;

	ShowTrackInfoTask2(Audio114731 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the metadata callback without a result. Only title and description come from
		// the item.
		audio.removeDialog(3);
		audio.pendingTrackItem = null;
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
}
