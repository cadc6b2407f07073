package com.evlevik.djremix.telolet;

import android.view.View;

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
        // label. INVISIBLE keeps its layout space.
        boolean flag = false;
        if (activity.currentTimeView != null)
        {
            if (activity.blinkVisible)
            {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else
            {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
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
