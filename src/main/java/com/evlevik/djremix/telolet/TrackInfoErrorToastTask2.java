/*
 * Closes dialog 3 on Audio114731 and shows the unable_to_get_track_info string as a long toast,
 * using the activity as context.
 */
package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class TrackInfoErrorToastTask2 implements Runnable {
	final Audio114731 audio;

	TrackInfoErrorToastTask2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
