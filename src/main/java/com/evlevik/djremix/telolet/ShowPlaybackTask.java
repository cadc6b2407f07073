package com.evlevik.djremix.telolet;

final class ShowPlaybackTask implements Runnable {
	final Audio114731 audio;
	final AudioItem item;
	final StreamInfo result;

	ShowPlaybackTask(Audio114731 audio, AudioItem item2, StreamInfo result2) {
		this.audio = audio;
		this.item = item2;
		this.result = result2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.applyStreamInfo(item, result);
		audio.resetTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		audio.setTrackTitle(item.getUrl());
	}
}
