/*
 * Updates the seek bar and the current-time label from the player position. It then reposts itself
 * through progressRunnable after 1000 ms, but only while the service reports that it is playing.
 */
package com.evlevik.djremix.telolet;

final class ProgressUpdateRunnable implements Runnable
{
    ProgressUpdateRunnable(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int time = audio.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (time != -1) {
                    audio.seekBar.setProgress(time);
                    audio.setCurrentTime(TimeFormatter.format(time));
                } else {
                    audio.seekBar.setProgress(time);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
                }
            }
        }
    }

    final Audio114721 audio;
}
