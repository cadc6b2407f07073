/*
 * Clears showingTrackInfo on Audio114729 when any button of the attached dialog is clicked; which
 * is ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class ClickResetListener implements DialogInterface.OnClickListener {
	final Audio114729 audio;

	ClickResetListener(Audio114729 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
