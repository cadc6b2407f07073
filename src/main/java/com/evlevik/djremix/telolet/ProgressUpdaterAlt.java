/*
 * Updates the Audio114718 seek bar and elapsed-time label from the player position, and while
 * playing posts activity.refreshRunnable again one second later. A position of -1 shows 0:00. When
 * playback stops no repost happens, so updates end until refreshRunnable is posted again. A null
 * service does nothing, and a null seek bar skips the update and calls debugPosition.
 */
package com.evlevik.djremix.telolet;

final class ProgressUpdaterAlt
    implements Runnable
{
    final Audio114718 activity;

    ProgressUpdaterAlt(Audio114718 audio114718)
    {
        activity = audio114718;
    }

    public final void run()
    {
label0:
        {
            if (activity.audioService != null)
            {
                if (activity.seekBar == null)
                {
                    break label0;
                }
                int i = activity.audioService.getPosition();
                if (i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(Audio114718.formatTime(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying())
                {
                    activity.seekBar.postDelayed(activity.refreshRunnable, 1000L);
                }
            }
            return;
        }
        Audio114718.debugPosition();
    }
}
