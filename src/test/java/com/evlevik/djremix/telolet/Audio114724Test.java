package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7's jobs on Audio114724: Audio114721Test's tests, run on this screen's own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio114724Test extends Audio114721Test {
	@Override
	String screen() {
		return "Audio114724";
	}

	@Override
	Playlist playlist() {
		return ((Audio114724) screen).playlist;
	}
}
