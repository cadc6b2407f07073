/*
 * Handles Audio114729's seek bar. A user drag seeks the service only while this screen's playlist
 * plays, and the time label follows the thumb either way. Changes not made by the user are
 * ignored.
 */
package com.evlevik.djremix.telolet;

import android.widget.SeekBar;

final class SeekBarListener29 implements
		SeekBar.OnSeekBarChangeListener {
	final Audio114729 audio;

	SeekBarListener29(Audio114729 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingThisPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
