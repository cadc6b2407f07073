package com.evlevik.djremix.telolet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the screen named by -Dscreen (Audio114717 by default) under Robolectric and
 * prints what it shows. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Test
	public void start() throws Exception {
		ScreenHost host = new ScreenHost();
		host.launch(System.getProperty("screen", "Audio114717"));
		System.out.println(host.describe());
	}
}
