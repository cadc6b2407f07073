package com.evlevik.djremix.telolet;

/**
 * Stand-in: the analytics hook has no work in this app (analytics is off), so it only answers that
 * analytics is disabled.
 */
final class AnalyticsSettings {
	static boolean isEnabled() {
		return false;
	}
}
