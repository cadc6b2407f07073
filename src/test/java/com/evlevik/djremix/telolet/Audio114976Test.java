package com.evlevik.djremix.telolet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio114976Test {
	@Test
	public void opens() throws Exception {
		ScreenHost host = new ScreenHost();
		host.launch("Audio114976");
		System.out.println(host.describe());
		host = new ScreenHost();
		host.launch("Audio116998");
		System.out.println(host.describe());
	}
}
