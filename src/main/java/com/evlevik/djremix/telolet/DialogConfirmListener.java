/*
 * Clears showingTrackInfo when any button of the track info dialog is clicked; the button index is
 * ignored.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener
{
    DialogConfirmListener(Audio114718 a) {
        audio = a;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        audio.showingTrackInfo = false;
    }

    final Audio114718 audio;
}
