/*
 * Closes dialog 3, then shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class ShowErrorRunnable
    implements Runnable
{
    final Audio114717 activity;

    ShowErrorRunnable(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
