/*
 * Handles user drags on the seek bar: with a service present the label shows the dragged position,
 * but the player seeks only while isPlayingPlaylist is true. Progress set from code, as
 * ProgressUpdater does, has fromUser false and is ignored.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class SeekBarListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio114717 activity;

    SeekBarListener(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            if (activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio114717.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
