package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

/**
 * A user drag seeks the service while it plays this screen's playlist; the time label follows the
 * thumb either way.
 */
final class SeekBarListener24 implements SeekBar.OnSeekBarChangeListener
{
	SeekBarListener24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlaylistActive()) {
				audio.audioService.seekTo(progress);
			}
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	final Audio114724 audio;
}
