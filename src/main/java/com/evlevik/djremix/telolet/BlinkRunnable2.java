package com.evlevik.djremix.telolet;

import android.view.View;

final class BlinkRunnable2 implements Runnable
{
    BlinkRunnable2(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void run() {
        // Each run flips timeCurrent between visible and invisible. stopRequested holds the phase,
        // and true means the label is currently hidden.
        if (audio.timeCurrent != null) {
            if (audio.stopRequested) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            audio.stopRequested = !audio.stopRequested;
        }
    }

    final Audio114721 audio;
}
