package com.evlevik.djremix.telolet;

/**
 * State of an item in the audio cache: its download and its playback.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
}
