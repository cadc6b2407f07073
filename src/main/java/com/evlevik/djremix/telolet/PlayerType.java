package com.evlevik.djremix.telolet;

/** How the player reaches its tracks. */
public enum PlayerType {
	STREAM
}
