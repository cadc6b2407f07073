package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of issue 8 on Audio114731: Audio114727Test's tests, run on this screen's own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio114731Test extends Audio114727Test {
	@Override
	String screen() {
		return "Audio114731";
	}

	@Override
	Playlist playlist() {
		return ((Audio114731) screen).playlist;
	}
}
