/*
 * Closes Audio114724's dialog 3, then shows a long toast saying the track info could not be got.
 */
package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class ShowErrorRunnable24 implements Runnable
{
	ShowErrorRunnable24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio114724 audio;
}
