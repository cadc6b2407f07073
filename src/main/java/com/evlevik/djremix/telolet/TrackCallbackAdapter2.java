/*
 * Routes metadata results for one item to the activity's postTrackInfo, and records the source URI
 * only on error codes -3 and -1.
 */
package com.evlevik.djremix.telolet;

final class TrackCallbackAdapter2 implements
		AudioCallback {
	final Audio114731 audio;
	final AudioItem item;

	TrackCallbackAdapter2(Audio114731 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult info) {
		audio.postTrackInfo(item, info);
	}

	@Override
	public final void onError(String audioSrc, int errCode) {
		switch (errCode) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = audioSrc;
			break;
		}
	}
}
