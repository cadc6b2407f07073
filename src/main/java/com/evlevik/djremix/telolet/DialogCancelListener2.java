package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

/**
 * Clears Audio114727's showingTrackInfo when the track info dialog is cancelled.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
	DialogCancelListener2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}

	final Audio114727 activity;
}
