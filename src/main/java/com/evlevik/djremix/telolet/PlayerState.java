package com.evlevik.djremix.telolet;

/** The state of AudioService's player; the names are broadcast as they are. */
public enum PlayerState {
	Preparing, Stopped, Playing, Paused
}
