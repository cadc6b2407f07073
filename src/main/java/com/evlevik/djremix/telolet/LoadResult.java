package com.evlevik.djremix.telolet;

/**
 * A live stream's status, as its server's status page (7.html) gives it. empty() is the shared
 * "no status" result, compared by identity.
 */
final class LoadResult {
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	LoadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static LoadResult empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** 0 when the stream is offline. */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbps. */
	int getBitrate() {
		return bitrate;
	}

	/** Never null; empty when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
