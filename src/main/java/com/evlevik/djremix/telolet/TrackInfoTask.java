package com.evlevik.djremix.telolet;

/**
 * A running track-info fetch, as a screen holds it: the only thing done with it is cancelling it.
 * AsyncTask's own cancel(boolean) implements it.
 */
interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
