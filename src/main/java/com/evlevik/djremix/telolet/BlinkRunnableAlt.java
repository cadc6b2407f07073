package com.evlevik.djremix.telolet;

final class BlinkRunnableAlt
    implements Runnable
{
    final Audio114718 activity;

    BlinkRunnableAlt(Audio114718 audio114718)
    {
        activity = audio114718;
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
            Audio114718 audio114718 = activity;
            if (!activity.blinkVisible)
            {
                flag = true;
            }
            audio114718.blinkVisible = flag;
        }
    }
}
