/*
 * Listens for the dialog's cancel and resets the activity's showingTrackInfo to false; a dismissal
 * that is not a cancel leaves it set.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo.
 */
final class ResetFlagOnCancel24 implements DialogInterface.OnCancelListener
{
	ResetFlagOnCancel24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}

	final Audio114724 audio;
}
