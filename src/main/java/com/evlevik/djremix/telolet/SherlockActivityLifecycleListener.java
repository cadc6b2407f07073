package com.evlevik.djremix.telolet;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: lifecycle hooks of the screens (an ad/analytics hook in the original design). Nothing in
 * the app gives them work; analytics is off, so each hook does nothing.
 */
public final class SherlockActivityLifecycleListener {
	private SherlockActivityLifecycleListener() {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
