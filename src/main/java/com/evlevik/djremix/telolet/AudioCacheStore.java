package com.evlevik.djremix.telolet;

/**
 * The audio cache: per uri, the cached file, its state and its saved playback position.
 */
public interface AudioCacheStore {
	void setListener(CacheListener listener);

	CacheItem getCacheItem(String uri);

	String getCacheDirectory();

	void setProgress(String uri, int progress);

	void setProgress(String uri, int progress, CacheState state);

	void setState(String uri, CacheState state);

	void setFilePath(String uri, String path);

	void setCached(String uri, boolean cached);

	boolean containsUri(String uri);

	boolean isCached(String uri);

	CacheState getState(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	String getTempPath(String uri);
}
