/*
 * Runs on Audio114729 once a result arrives: replaces progress dialog 3 with dialog 2, filled from
 * the item and result, scrolled to the top.
 */
package com.evlevik.djremix.telolet;

final class ShowPlaybackTask29 implements Runnable {
	final Audio114729 audio;
	final AudioItem item;
	final LoadResult result;

	ShowPlaybackTask29(Audio114729 audio, AudioItem item, LoadResult result) {
		this.audio = audio;
		this.item = item;
		this.result = result;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.setTrackInfo(item, result);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
