/*
 * Clears the Audio114729 activity's showingTrackInfo flag when the dialog this listener is
 * attached to is cancelled.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class CancelResetListener implements DialogInterface.OnCancelListener {
	final Audio114729 audio;

	CancelResetListener(Audio114729 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
