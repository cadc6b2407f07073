/*
 * Handles user drags for Audio116998. Once a service is bound, the label shows every dragged
 * position, while seekTo is issued only if isCurrentPlaylistActive reports this list as active.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class ProgressSeekListenerTwo
  implements SeekBar.OnSeekBarChangeListener
{
	 final Audio116998 activity;

  ProgressSeekListenerTwo(Audio116998 activity)
  {
    this.activity = activity;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if ((fromUser) && (this.activity.audioService != null))
    {
      if (this.activity.isCurrentPlaylistActive())
        this.activity.audioService.seekTo(progress);
      this.activity.setCurrentTimeText(TimeFormatter.format(progress));
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
