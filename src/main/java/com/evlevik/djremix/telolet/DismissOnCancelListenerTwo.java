/*
 * On cancel of a dialog it is given, clears Audio116998's showingTrackInfo; the dialog argument is
 * not used.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DismissOnCancelListenerTwo
	implements DialogInterface.OnCancelListener
{
	final Audio116998 activity;

	DismissOnCancelListenerTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		this.activity.showingTrackInfo = false;
	}
}
