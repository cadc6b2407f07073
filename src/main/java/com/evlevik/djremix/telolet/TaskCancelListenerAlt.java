/*
 * When the dialog is cancelled on Audio114721, cancels any running trackInfoTask, nulls it and
 * gettingTrackItem, and removes dialog 3. Without a task, it does nothing.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class TaskCancelListenerAlt implements DialogInterface.OnCancelListener
{
    TaskCancelListenerAlt(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.gettingTrackItem = null;
            audio.removeDialog(3);
        }
    }

    final Audio114721 audio;
}
