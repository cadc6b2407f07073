package com.evlevik.djremix.telolet;

/**
 * Moves the seek bar and the time label to the service's position, and reposts itself every second
 * while playing.
 */
final class ProgressUpdater24 implements Runnable
{
	ProgressUpdater24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void run() {
		if (audio.audioService != null && audio.seekBar != null) {
			int position = audio.audioService.getPosition();
			// -1 means no position: the bar gets -1 and the label shows 0:00.
			audio.seekBar.setProgress(position);
			audio.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audio.audioService.isPlaying()) {
				audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
			}
		}
	}

	final Audio114724 audio;
}
