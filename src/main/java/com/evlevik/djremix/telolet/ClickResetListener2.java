/*
 * Clears showingTrackInfo on Audio114731 when any button of the attached dialog is clicked; which
 * is ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class ClickResetListener2 implements DialogInterface.OnClickListener {
	final Audio114731 audio;

	ClickResetListener2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
