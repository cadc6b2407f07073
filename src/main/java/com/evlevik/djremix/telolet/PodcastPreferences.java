package com.evlevik.djremix.telolet;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings, read from its default preferences. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playerType", PlayerType.STREAM.name()));
	}
}
