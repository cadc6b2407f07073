/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, such
 * as by the back key.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class ResetFlagOnCancel
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio114717 activity;

    ResetFlagOnCancel(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
