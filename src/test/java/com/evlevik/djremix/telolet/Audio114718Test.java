package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10's jobs on Audio114718: Audio114721Test's tests, run on this screen's own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio114718Test extends Audio114721Test {
	@Override
	String screen() {
		return "Audio114718";
	}

	@Override
	Playlist playlist() {
		return ((Audio114718) screen).playlist;
	}
}
