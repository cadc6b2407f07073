package com.evlevik.djremix.telolet;

/**
 * Shows a live stream's fetched status in Audio114727's track info dialog: closes dialog 3, fills
 * the fields and opens dialog 2.
 */
final class PlayTrackRunnable4 implements Runnable
{
	PlayTrackRunnable4(Audio114727 a, AudioItem b, LoadResult c) {
		activity = a;
		item = b;
		result = c;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setTrackInfo(item, result);
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio114727 activity;
	final AudioItem item;
	final LoadResult result;
}
