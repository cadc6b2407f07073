package com.evlevik.djremix.telolet;

final class BlinkRunnable
    implements Runnable
{
    final Audio114717 activity;

    BlinkRunnable(Audio114717 audio114717)
    {
        activity = audio114717;
    }

    public final void run()
    {
        // Each run sets visibility from blinkVisible and then flips it, so repeated runs blink the
        // label. 0 is VISIBLE; 4 is INVISIBLE, which keeps its layout space.
        boolean flag = false;
        if (activity.currentTimeView != null)
        {
            if (activity.blinkVisible)
            {
                activity.currentTimeView.setVisibility(0);
            } else
            {
                activity.currentTimeView.setVisibility(4);
            }
            Audio114717 audio114717 = activity;
            if (!activity.blinkVisible)
            {
                flag = true;
            }
            audio114717.blinkVisible = flag;
        }
    }
}
