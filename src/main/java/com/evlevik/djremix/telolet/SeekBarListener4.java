package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

/**
 * Seeks Audio114727's player when the user drags the bar while this screen's playlist plays; the
 * time label follows the thumb either way.
 */
final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener
{
	SeekBarListener4(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	final Audio114727 activity;
}
