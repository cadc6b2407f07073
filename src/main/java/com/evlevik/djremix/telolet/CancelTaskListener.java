/*
 * When the dialog it is attached to is cancelled, cancels a running trackInfoTask with
 * interruption, clears the task and the pending item through the activity's helpers, and removes
 * dialog 3; with no task it does nothing.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelTaskListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio114717 activity;

    CancelTaskListener(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            Audio114717.clearTrackInfoTask(activity);
            Audio114717.clearPendingTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
