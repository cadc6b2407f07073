package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkRunnable2 implements Runnable
{
    BlinkRunnable2(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void run() {
        // Each run flips timeCurrent between visible and invisible. blinkVisible holds the phase,
        // and true means the next run shows the label.
        if (audio.timeCurrent != null) {
            if (audio.blinkVisible) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

    final Audio114721 audio;
}
