package com.evlevik.djremix.telolet;

/**
 * Receives the tags read by MetadataTask or RemoteInfoTask, on the UI thread.
 */
interface TrackInfoListener {
	void onMetadataLoaded(TrackInfo2 trackInfo);
}
