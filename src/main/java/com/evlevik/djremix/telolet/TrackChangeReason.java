package com.evlevik.djremix.telolet;

/** Why a playlist moves to another track: the user asked, or a track ended. */
public enum TrackChangeReason {
	MANUAL, TRACK_ENDED
}
