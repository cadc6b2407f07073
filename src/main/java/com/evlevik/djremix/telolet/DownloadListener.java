/*
 * Receives the outcome of a track load for one item: a result goes with the item to postTrackInfo,
 * and error codes -3 and -1 store the message in lastBad7Html.
 */
package com.evlevik.djremix.telolet;

final class DownloadListener
    implements AudioCallback
{

    final Audio114717 activity;

    final AudioItem item;

    DownloadListener(Audio114717 audio114717, AudioItem audioitem)
    {
        activity = audio114717;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio114717.postTrackInfo(activity, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            activity.lastBad7Html = s;
            break;
        // Any other code leaves lastBad7Html unchanged.
        default:
            break;
        }
    }
}
