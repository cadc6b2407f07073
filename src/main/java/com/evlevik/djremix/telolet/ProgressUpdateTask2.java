/*
 * Refreshes the seek bar and current-time text from the player position, and reposts
 * progressRunnable every 1000 ms while playing, so updates stop once playback halts.
 */
package com.evlevik.djremix.telolet;

final class ProgressUpdateTask2 implements Runnable {
	final Audio114731 audio;

	ProgressUpdateTask2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int posMs = audio.audioService.getPosition();
				// A position of -1 still reaches the bar, but the text shows 0:00.
				if (posMs != -1) {
					audio.seekBar.setProgress(posMs);
					audio.setCurrentTime(TimeFormatter.format(posMs));
				} else {
					audio.seekBar.setProgress(posMs);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
		}
	}
}
