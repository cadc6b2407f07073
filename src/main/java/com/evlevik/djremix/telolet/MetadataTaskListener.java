package com.evlevik.djremix.telolet;

/**
 * The handle type of the track-info tasks (despite its name, not a listener): a task that
 * implements it can be held and cancelled as a TrackInfoTask.
 */
interface MetadataTaskListener extends TrackInfoTask {
}
