package com.evlevik.djremix.telolet;

/** The order a playlist is played in. */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
