package com.evlevik.djremix.telolet;

import android.view.View;

/**
 * Each run shows or hides the current time label by blinkVisible, then flips it.
 */
final class BlinkRunnable24 implements Runnable
{
	BlinkRunnable24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			audio.timeCurrentView.setVisibility(audio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			audio.blinkVisible = !audio.blinkVisible;
		}
	}

	final Audio114724 audio;
}
