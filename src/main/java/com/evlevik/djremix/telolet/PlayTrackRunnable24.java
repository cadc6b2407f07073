package com.evlevik.djremix.telolet;

/**
 * Replaces dialog 3 with dialog 2 filled from a stream item and its status.
 */
final class PlayTrackRunnable24 implements Runnable
{
	PlayTrackRunnable24(Audio114724 a, AudioItem b, LoadResult c) {
		audio = a;
		item = b;
		result = c;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.setTrackInfo(item, result);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio114724 audio;
	final AudioItem item;
	final LoadResult result;
}
