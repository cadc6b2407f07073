/*
 * Cancelling the progress dialog aborts a running track-info task: it cancels the task, clears the
 * task and its pending item, and removes dialog 3. If no task is set, cancelling does nothing.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener
{
    TaskCancelListener(Audio114718 a) {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio114718.clearTrackInfoTask(audio);
            Audio114718.clearPendingTrackInfoItem(audio);
            audio.removeDialog(3);
        }
    }

    final Audio114718 audio;
}
