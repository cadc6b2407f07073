package com.evlevik.djremix.telolet;

final class TrackLoadCallbackTwo
	implements AudioCallback
{
	final Audio116998 activity;
	final AudioItem item;

	TrackLoadCallbackTwo(Audio116998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	// Codes -1 and -3 keep the source in mLastBadHtml, so it is not fetched again.
	@Override
	public final void onError(String source, int errorCode)
	{
		if ((errorCode == -1) || (errorCode == -3))
			this.activity.mLastBadHtml = source;
	}
}
