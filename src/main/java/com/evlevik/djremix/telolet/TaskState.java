package com.evlevik.djremix.telolet;

/** The state of a PlaylistFile or PlaylistExpander task; CANCELLED is set from another thread. */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
