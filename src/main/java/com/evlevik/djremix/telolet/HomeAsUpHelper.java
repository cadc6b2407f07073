package com.evlevik.djremix.telolet;

import android.app.Activity;

public final class HomeAsUpHelper {
	private boolean useHomeAsUp;
	private boolean homeAsUpChecked;

	/**
	 * Checking for HomeAsUp is done once per lifetime of this object.
	 */
	public boolean shouldUseHomeAsUp(Activity activity, String homeIconName) {
		if (!homeAsUpChecked) {
			// Any value but "none", including null, enables HomeAsUp. Otherwise a parent activity
			// name decides, and the result is cached.
			useHomeAsUp = !"none".equals(homeIconName)
					|| ShareHelper.getParentName(activity) != null;
			homeAsUpChecked = true;
		}
		return useHomeAsUp;
	}
}
