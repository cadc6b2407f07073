package com.evlevik.djremix.telolet;

import java.io.Serializable;

/**
 * One entry of the audio cache: the path of its file, whether the file is downloaded, its state
 * and its saved playback position.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	String filePath = "";
	boolean cached;
	CacheState state = CacheState.NONE;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getState() {
		return state;
	}
}
