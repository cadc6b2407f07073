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
     * Closes dialog 3 before showing dialog 2. showingTrackInfo is set first; ResetFlagOnCancel
     * and DismissClickListener clear it.
     */
    public final void run()
    {
        activity.removeDialog(3);
        Audio114718.access$3200(activity, item, result);
        Audio114718.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio114718.access$4100(activity, item.getId());
    }
}
