/*
 * Handles user drags on the Audio114718 seek bar: with a service present the label shows the
 * dragged position, but the player seeks only while isPlayingPlaylist is true. Progress set from
 * code, as ProgressUpdaterAlt does, has fromUser false and is ignored.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class SeekBarListenerAlt
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio114718 activity;

    SeekBarListenerAlt(Audio114718 audio114718)
    {
        activity = audio114718;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            if (activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio114718.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
