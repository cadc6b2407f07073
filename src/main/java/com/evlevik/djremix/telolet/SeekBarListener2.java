/*
 * Handles seek bar drags. Only user changes act, so setProgress calls made by code never seek. The
 * time label always follows the thumb, but the player seeks only when isPlayingPlaylist is true.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
    SeekBarListener2(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio114721 audio;
}
