package com.evlevik.djremix.telolet;

/**
 * Receives a live stream's status for Audio114727's track info. Codes -3 and -1 record the stream's
 * URI in lastPageHtml, so it is not fetched again.
 */
final class DownloadListener2 implements AudioCallback
{
	DownloadListener2(Audio114727 a, AudioItem b) {
		activity = a;
		item = b;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.postTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastPageHtml = uri;
			break;
		default:
			break;
		}
	}

	final Audio114727 activity;
	final AudioItem item;
}
