package com.evlevik.djremix.telolet;

/**
 * Receives the result of a live stream's status fetch (MetadataFetchTask). onError comes from the
 * background thread with the stream's URI and a code; onResult follows on the UI thread.
 */
interface AudioCallback {
	void onResult(LoadResult result);

	void onError(String uri, int code);
}
