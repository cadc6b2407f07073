/*
 * Acts only on drags by the user. The service seeks only when this activity's playlist is the one
 * playing, but the time label follows the thumb either way.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class ProgressSeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio114976 activity;
  
  ProgressSeekListener(Audio114976 activity)
  {
    this.activity = activity;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if ((fromUser) && (this.activity.audioService != null))
    {
      if (this.activity.isPlayingThisPlaylist())
        this.activity.audioService.seekTo(progress);
      this.activity.setTimeCurrent(TimeFormatter.format(progress));
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
