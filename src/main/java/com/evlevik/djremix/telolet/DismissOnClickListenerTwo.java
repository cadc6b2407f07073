/*
 * On any button of its dialog, dismisses that dialog and then clears Audio116998's
 * showingTrackInfo; the button id is ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DismissOnClickListenerTwo
	implements DialogInterface.OnClickListener
{
	final Audio116998 activity;

	DismissOnClickListenerTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
		this.activity.showingTrackInfo = false;
	}
}
