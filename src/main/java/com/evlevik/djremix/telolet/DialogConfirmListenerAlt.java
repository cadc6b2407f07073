/*
 * Clears showingTrackInfo on Audio114721 when any button of the dialog is clicked, whichever
 * button index arrives.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DialogConfirmListenerAlt implements DialogInterface.OnClickListener
{
    DialogConfirmListenerAlt(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        audio.showingTrackInfo = false;
    }

    final Audio114721 audio;
}
