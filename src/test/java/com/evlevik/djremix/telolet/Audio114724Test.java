package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen jobs, as Audio114721Test tries them, on Audio114724's own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio114724Test extends Audio114721Test {
	@Override
	String screen() {
		return "Audio114724";
	}
}
