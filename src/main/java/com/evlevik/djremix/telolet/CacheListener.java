package com.evlevik.djremix.telolet;

/**
 * Told when the state of an item in the audio cache changes.
 */
public interface CacheListener {
	void onStateChanged(String uri, CacheState state);
}
