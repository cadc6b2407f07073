/*
 * Cancelling the track-info dialog clears showingTrackInfo, the flag the track-info runnables
 * raise before showDialog(2).
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DismissOnCancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio114976 activity;
  
  DismissOnCancelListener(Audio114976 activity)
  {
    this.activity = activity;
  }
  
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.showingTrackInfo = false;
  }
}
