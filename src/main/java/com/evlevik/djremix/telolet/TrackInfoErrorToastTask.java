/*
 * Reports a failed track-info load on Audio114729 using the unable_to_get_track_info string
 * resource, with the activity as the toast's context.
 */
package com.evlevik.djremix.telolet;

import android.widget.Toast;

final class TrackInfoErrorToastTask implements Runnable {
	final Audio114729 audio;

	TrackInfoErrorToastTask(Audio114729 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Closes dialog 3, then shows a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
