/*
 * Handles a failed track-info load by closing loading dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
  implements Runnable
{
	 final Audio114976 activity;

  ShowTrackInfoErrorRunnable(Audio114976 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
