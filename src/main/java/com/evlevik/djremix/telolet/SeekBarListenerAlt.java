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

    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only user drags act. setProgress calls from ProgressUpdaterAlt pass fromUser false, so
        // they never seek.
        if (flag && activity.audioService != null)
        {
            // Outside playlist playback no seek happens, but the time label still follows the
            // thumb.
            if (activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(i);
            }
            activity.setCurrentTime(Audio114718.formatTime(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
