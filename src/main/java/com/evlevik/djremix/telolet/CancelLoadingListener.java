/*
 * Cancelling the loading dialog aborts the pending track load, interrupting it if it is running.
 * It also clears the pending task and item and removes dialog 3. With no pending task, nothing
 * happens.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelLoadingListener
  implements DialogInterface.OnCancelListener
{
  final Audio114976 activity;
  
  CancelLoadingListener(Audio114976 activity)
  {
    this.activity = activity;
  }
  
  public final void onCancel(DialogInterface dialog)
  {
    if (this.activity.pendingLoadTask != null)
    {
      this.activity.pendingLoadTask.cancel(true);
      this.activity.pendingLoadTask = null;
      this.activity.pendingItem = null;
      this.activity.removeDialog(3);
    }
  }
}
