package com.evlevik.djremix.telolet;

/** What follows the end of a track. */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
