/*
 * Clears showingTrackInfo on Audio114721 when the dialog is cancelled, for example by the back
 * key, so the info counts as closed.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener
{
    DialogCancelListenerAlt(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }

    final Audio114721 audio;
}
