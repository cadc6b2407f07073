package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio114731Test {
	@Test
	public void opensByNameWithItsTracks() throws Exception {
		ScreenHost host = new ScreenHost();
		host.launch("Audio114731");
		System.out.println(host.describe());
	}
}
