/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked, since the button
 * index is ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DismissClickListener
    implements android.content.DialogInterface.OnClickListener
{
    final Audio114717 activity;

    DismissClickListener(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
