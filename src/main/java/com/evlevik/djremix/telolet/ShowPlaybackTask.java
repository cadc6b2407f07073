/*
 * Closes dialog 3, loads the given item and result into the activity's track info, resets its
 * scroll and opens dialog 2.
 */
package com.evlevik.djremix.telolet;

final class ShowPlaybackTask implements Runnable {
	final Audio114731 audio;
	final AudioItem item;
	final LoadResult result;

	ShowPlaybackTask(Audio114731 audio, AudioItem item, LoadResult result) {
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
