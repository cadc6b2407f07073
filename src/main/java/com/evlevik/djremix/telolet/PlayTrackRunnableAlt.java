/*
 * Shows the loaded track info for one item on the Audio114718 activity: fills the track-info
 * fields from the item and load result, resets the scroll position, opens dialog 2, then passes
 * the item's URI to isNewBad7HtmlOf.
 */
package com.evlevik.djremix.telolet;

final class PlayTrackRunnableAlt
    implements Runnable
{
    final Audio114718 activity;

    final AudioItem item;

    final LoadResult result;

    PlayTrackRunnableAlt(Audio114718 audio114718, AudioItem audioitem, LoadResult loadresult)
    {
        activity = audio114718;
        item = audioitem;
        result = loadresult;
    }

    /**
     * Closes dialog 3 before showing dialog 2. showingTrackInfo is set first; DialogCancelListener
     * and DialogConfirmListener clear it.
     */
    public final void run()
    {
        activity.removeDialog(3);
        Audio114718.fillTrackInfo(activity, item, result);
        Audio114718.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // Called after showDialog, so the dialog is already requested when the URI is checked.
        Audio114718.isNewBad7HtmlOf(activity, item.getUri());
    }
}
