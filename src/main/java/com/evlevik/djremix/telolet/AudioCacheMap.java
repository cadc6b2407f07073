/*
 * Keeps one mutable CacheItem per uri, created by the private item() helper on the first write.
 * Each setter goes through that helper, while getters read through getCacheItem(), so a lookup
 * never adds an entry. setState tells the single listener about state changes. Temp file paths are
 * built from a character-filtered uri under an audio folder. The items map is package-visible
 * because AudioCacheLoader and AudioCacheSaver read and replace it whole.
 */
package com.evlevik.djremix.telolet;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache in memory: a CacheItem per uri. Setting anything on an unknown uri adds its
 * item; reading an unknown uri gives the values of CacheItem.empty(). Only the items are parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Creates and stores a CacheItem on first use, so later writes to the same uri change that
	 * same object.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 * A folder in the app's cache folder, which Android gives as java.io.tmpdir.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgress(String uri, int progress, CacheState state) {
		// Progress is stored before the state, so a listener called from setState already sees the
		// new progress.
		setProgress(uri, progress);
		setState(uri, state);
	}

	@Override
	public void setState(String uri, CacheState state) {
		CacheItem item = item(uri);
		// The listener fires only on a real change, so setting the same state twice notifies once.
		if (item.state != state) {
			item.state = state;
			if (listener != null)
				listener.onStateChanged(uri, state);
		}
	}

	@Override
	public void setFilePath(String uri, String path) {
		item(uri).filePath = path;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	@Override
	public boolean containsUri(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getCacheItem(uri).cached;
	}

	@Override
	public CacheState getState(String uri) {
		return getCacheItem(uri).state;
	}

	@Override
	public String getFilePath(String uri) {
		return getCacheItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return uri.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@Override
	public String getTempPath(String uri) {
		return new File(getCacheDirectory(), getFileName(uri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The listener is not written, so a map rebuilt by CREATOR has none until setListener is
		// called.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
