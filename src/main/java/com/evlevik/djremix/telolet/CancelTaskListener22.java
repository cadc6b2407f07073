/*
 * On dialog cancel, stops any pending trackInfoTask with cancel(true), nulls the task and pending
 * item on Audio114731, and removes dialog 3.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelTaskListener22 implements DialogInterface.OnCancelListener {
	final Audio114731 audio;

	CancelTaskListener22(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Does nothing when no task is pending.
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.pendingTrackItem = null;
			audio.removeDialog(3);
		}
	}
}
