package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkRunnable3
  implements Runnable
{
  final Audio114976 activity;
  
  BlinkRunnable3(Audio114976 activity)
  {
    this.activity = activity;
  }

  // toggles the time view's visibility on each run
  public final void run()
  {
    if (this.activity.timeCurrentView != null)
    {
      // blinkVisible holds the blink phase: true means the next run shows the view. A
      // null view leaves the phase unchanged.
      boolean bool = this.activity.blinkVisible;
      boolean z = false;
      if (bool)
      {
    	  this.activity.timeCurrentView.setVisibility(View.VISIBLE);
        z = false;
      }
      else
      {
    	  this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
        z = true;
      }
      this.activity.blinkVisible = z;
    }
  }
}
