/*
 * Clears showingTrackInfo when the dialog is cancelled, for example by the back key, so the
 * activity records that the info is closed.
 */
package com.evlevik.djremix.telolet;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    DialogCancelListener(Audio114718 a) {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }

    final Audio114718 audio;
}
