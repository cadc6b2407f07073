package com.evlevik.djremix.telolet;

import android.view.View;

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
            Audio114717 audio114717 = activity;
            if (!activity.blinkVisible)
            {
                flag = true;
            }
            audio114717.blinkVisible = flag;
        }
    }
}
