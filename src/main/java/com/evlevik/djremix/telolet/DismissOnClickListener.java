/*
 * A button press on the dialog clears showingTrackInfo, undoing what the track-info runnables set
 * before showDialog(2).
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DismissOnClickListener
  implements DialogInterface.OnClickListener
{
  final Audio114976 activity;
  
  DismissOnClickListener(Audio114976 activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface dialog, int id)
  {
    this.activity.showingTrackInfo = false;
  }
}
