/*
 * On dialog cancel, stops any pending trackInfoTask with cancel(true), clears the task and pending
 * item on Audio114729, and removes dialog 3.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Audio114729 audio;

	CancelTaskListener2(Audio114729 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Does nothing when no task is pending.
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			Audio114729.clearTrackInfoTask(audio);
			Audio114729.clearPendingTrackItem(audio);
			audio.removeDialog(3);
		}
	}
}
