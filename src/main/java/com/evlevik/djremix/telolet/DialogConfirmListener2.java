package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

/**
 * Clears Audio114727's showingTrackInfo when the track info dialog's button is pressed.
 */
final class DialogConfirmListener2 implements DialogInterface.OnClickListener
{
	DialogConfirmListener2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}

	final Audio114727 activity;
}
