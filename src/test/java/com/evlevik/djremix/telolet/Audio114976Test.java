package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen jobs, as Audio114721Test tries them, on Audio114976's own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio114976Test extends Audio114721Test {
	@Override
	String screen() {
		return "Audio114976";
	}
}
