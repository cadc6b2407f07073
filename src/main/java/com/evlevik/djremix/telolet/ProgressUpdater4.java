package com.evlevik.djremix.telolet;

/**
 * Moves Audio114727's seek bar and time label to the service's position, and reposts itself every
 * second while the service plays.
 */
final class ProgressUpdater4 implements Runnable
{
	ProgressUpdater4(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			activity.seekBar.setProgress(position);
			// -1 means no position: the label shows 0:00.
			activity.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
			}
		}
	}

	final Audio114727 activity;
}
