/*
 * Forwards a load result for its item to postTrackInfo. On error, it records the error source only
 * for codes -3 and -1.
 */
package com.evlevik.djremix.telolet;

final class TrackLoadCallback
  implements AudioCallback
{
	final Audio114976 activity;
	final AudioItem item;

	TrackLoadCallback(Audio114976 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		this.activity.postTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String source, int errorCode)
	{
		// Codes -3 and -1 fall through to the lastBadHtml assignment; every other code returns
		// without any effect.
		switch (errorCode)
		{
		default:
			return;
		case -3:
		case -1:
		}
		this.activity.lastBadHtml = source;
	}
}
