package com.evlevik.djremix.telolet;

final class TrackCallbackAdapter implements
		AudioCallback {
	final Audio114729 audio;
	final AudioItem item;

	TrackCallbackAdapter(Audio114729 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio114729.postTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 keep the uri on the activity. Any other code leaves the stored
		// value unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = uri;
			break;
		}
	}
}
