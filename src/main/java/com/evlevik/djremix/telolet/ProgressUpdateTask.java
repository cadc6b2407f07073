/*
 * Refreshes the seek bar and current-time text from the player position, and reposts
 * progressRunnable every 1000 ms while the service reports playing, so updates stop once playback
 * halts.
 */
package com.evlevik.djremix.telolet;

final class ProgressUpdateTask implements Runnable {
	final Audio114729 activity;

	ProgressUpdateTask(Audio114729 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int posMs = activity.audioService.getPosition();
				// A position of -1 still reaches the bar, but the text shows 0:00.
				if (posMs != -1) {
					activity.seekBar.setProgress(posMs);
					activity.setCurrentTime(Audio114729.formatTime(posMs));
				} else {
					activity.seekBar.setProgress(posMs);
					activity.setCurrentTime("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressRunnable,
							1000);
				}
			}
		}
	}
}
