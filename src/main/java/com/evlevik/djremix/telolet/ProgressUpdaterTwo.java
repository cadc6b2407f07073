package com.evlevik.djremix.telolet;

final class ProgressUpdaterTwo
	implements Runnable
{
	final Audio116998 activity;

	ProgressUpdaterTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	// Moves the seek bar and time label to the player position, again every second while playing.
	public final void run()
	{
		if ((this.activity.audioService != null) && (this.activity.seekBar != null))
		{
			int position = this.activity.audioService.getPosition();
			this.activity.seekBar.setProgress(position);
			this.activity.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (this.activity.audioService.isPlaying())
				this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
		}
	}
}
