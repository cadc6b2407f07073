/*
 * Pushes the service's position to the seek bar and time label, then reposts seekBarUpdater after
 * 1000 ms while the service plays, so the updates stop once playback stops.
 */
package com.evlevik.djremix.telolet;

final class ProgressUpdater2
  implements Runnable
{
  final Audio114976 activity;
  
  ProgressUpdater2(Audio114976 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    if (this.activity.audioService != null)
      if (this.activity.seekBar != null)
      {
        int i = this.activity.audioService.getPosition();
        // -1 means there is no position: the label shows 0:00 and the bar is given -1, which
        // ProgressBar clamps to 0.
        if (i != -1)
        {
          this.activity.seekBar.setProgress(i);
          this.activity.setTimeCurrent(TimeFormatter.format(i));
        }
        else
        {
          this.activity.seekBar.setProgress(i);
          this.activity.setTimeCurrent("0:00");
        }
        if (this.activity.audioService.isPlaying())
          this.activity.seekBar.postDelayed(this.activity.seekBarUpdater, 1000L);
      }
  }
}
