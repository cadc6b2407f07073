/*
 * Shows the loaded track info for one item: closes dialog 3, fills the activity's track-info
 * fields from the item and load result, resets the scroll, sets showingTrackInfo, opens dialog 2,
 * then passes the item's URI to isNewBad7HtmlOf.
 */
package com.evlevik.djremix.telolet;

final class PlayTrackRunnable
    implements Runnable
{
    final Audio114717 activity;

    final AudioItem item;

    final LoadResult result;

    PlayTrackRunnable(Audio114717 audio114717, AudioItem audioitem, LoadResult loadresult)
    {
        activity = audio114717;
        item = audioitem;
        result = loadresult;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Audio114717.fillTrackInfo(activity, item, result);
        Audio114717.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio114717.isNewBad7HtmlOf(activity, item.getUri());
    }
}
