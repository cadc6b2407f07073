/*
 * Only the flag changes; the dialog itself is not dismissed here, and which button was pressed is
 * ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

/**
 * The track info dialog's button clears showingTrackInfo.
 */
final class DismissClickListener24 implements DialogInterface.OnClickListener
{
	DismissClickListener24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}

	final Audio114724 audio;
}
