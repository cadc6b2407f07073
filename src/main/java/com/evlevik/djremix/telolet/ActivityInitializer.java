package com.evlevik.djremix.telolet;

import android.app.Activity;

/**
 * Stand-in: the start-up hook the screens call at the end of onCreate. Nothing in the app gives it
 * work (analytics is off), so it does nothing.
 */
public final class ActivityInitializer {
	private ActivityInitializer() {
	}

	public static void initialize(Activity activity) {
	}
}
