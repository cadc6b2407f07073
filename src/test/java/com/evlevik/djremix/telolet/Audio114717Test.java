/*
 * Runs ScreenTest's jobs on the Audio114717 screen, which screen() names.
 */
package com.evlevik.djremix.telolet;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio114717Test extends ScreenTest {
	@Override
	String screen() {
		return "Audio114717";
	}
}
