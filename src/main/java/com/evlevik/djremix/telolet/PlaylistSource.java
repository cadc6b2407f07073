package com.evlevik.djremix.telolet;

/** Where a built playlist comes from. */
public enum PlaylistSource {
	AUTOMATIC
}
