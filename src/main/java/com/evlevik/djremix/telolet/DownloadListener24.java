package com.evlevik.djremix.telolet;

/**
 * Passes a stream's status to its Audio114724 owner; codes -3 and -1 record the URI in
 * lastBad7Html, so it is not fetched again.
 */
final class DownloadListener24 implements AudioCallback
{
	DownloadListener24(Audio114724 a, AudioItem b) {
		audio = a;
		item = b;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.finishTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		if (code == -3 || code == -1) {
			audio.lastBad7Html = uri;
		}
	}

	final Audio114724 audio;
	final AudioItem item;
}
