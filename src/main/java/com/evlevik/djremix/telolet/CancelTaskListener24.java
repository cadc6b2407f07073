/*
 * Cancelling Audio114724's loading dialog stops the running track info fetch and forgets its item.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelTaskListener24 implements DialogInterface.OnCancelListener
{
	CancelTaskListener24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no fetch running, nothing is cleared and dialog 3 is not removed here.
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.gettingTrackInfoItem = null;
			audio.removeDialog(3);
		}
	}

	final Audio114724 audio;
}
