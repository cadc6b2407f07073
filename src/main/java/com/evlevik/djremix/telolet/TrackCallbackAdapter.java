package com.evlevik.djremix.telolet;

final class TrackCallbackAdapter implements
		AudioCallback {
	final Audio114729 audio;
	final AudioItem item;

	TrackCallbackAdapter(Audio114729 audio, AudioItem item2) {
		this.audio = audio;
		this.item = item2;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio114729.postTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		String errMsg = "onError: " + errorCode + " for: " + html;
		// Only codes -3 and -1 keep the html on the activity. Any other code leaves the stored
		// value unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = html;
			break;
		}
	}
}
