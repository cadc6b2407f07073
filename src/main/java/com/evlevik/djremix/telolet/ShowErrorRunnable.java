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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
