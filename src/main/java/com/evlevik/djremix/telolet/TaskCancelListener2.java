package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

/**
 * Cancelling Audio114727's progress dialog cancels the running track info fetch and drops the
 * pending item.
 */
final class TaskCancelListener2 implements DialogInterface.OnCancelListener
{
	TaskCancelListener2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}

	final Audio114727 activity;
}
