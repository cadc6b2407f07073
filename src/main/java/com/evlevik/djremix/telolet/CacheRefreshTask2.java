/*
 * Runs off the UI thread to bring each playlist item's cache record in line with the network and
 * the player service. It reads the playlist, audioCacheService and audioService fields of the
 * shared audio object and returns a Boolean. Back on the UI thread, onPostExecute uses that
 * Boolean to refresh the list adapter, but only if the task was not cancelled.
 */
package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of the playlist items in line with the player
 * and refreshes the list when anything changed.
 */
final class CacheRefreshTask2 extends AsyncTask
{
	CacheRefreshTask2()  {
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		if (audio.playlist == null || audio.audioCacheService == null) {
			if (audio.playlist != null) {
				AudioCacheService cacheService = audio.audioCacheService;
			}
			// With no playlist or no cache service there is nothing to reconcile, and false leaves
			// the list as it is.
			return new Boolean(false);
		}
		boolean networkConnected = NetworkUtil.isConnected();
		boolean networkWiFi = NetworkUtil.isWifiConnected();
		boolean refreshView = false;
		// With a player service, play states are synced as well. The current item comes from the
		// service only when the playlists match; otherwise AudioItem.empty() is used.
		if (audio.audioService != null) {
			boolean isService = audio.playlist.matches(audio.audioService.getPlaylist());
			AudioItem current = isService? audio.audioService.getCurrentItem(): AudioItem.empty();
			// isCancelled is checked before each item, so a cancelled run stops partway through
			// and records already changed stay changed.
			for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i++) {
				AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String file = item.getUri();
					boolean isCurrentItem = item.isSameAs(current);
					if (audio.audioCacheService.containsUri(file)) {
						CacheItem itemInfo = audio.audioCacheService.getCacheItem(file);
						// The cached flag is cleared when the device is offline or when
						// Audio114718.isCached reports false for the file. For example, an item
						// marked cached while the network is down becomes uncached and forces a
						// refresh.
						if (itemInfo.isCached() && (!networkConnected || !Audio114718.isCached(audio, file))) {
							audio.audioCacheService.setCached(file, false);
							refreshView = true;
						}
						CacheState itemState = itemInfo.getState();
						// Queued items start downloading only on Wi-Fi, and only when they are
						// cacheable and not a live stream.
						if (networkWiFi && itemState == CacheState.QUEUED) {
							if (item.isCacheable() && !item.getType().isLiveStream()) {
								audio.audioCacheService.download(item.getUri(), false, false);
							}
						} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!isService || !isCurrentItem)) {
							audio.audioCacheService.setState(file, CacheState.STOPPED);
							refreshView = true;
						}
					}
					// The current item's record is set from the live player on every pass, and it
					// flags a refresh whenever the player is playing or paused. A stopped player
					// leaves the record untouched here.
					if (isService && isCurrentItem) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setState(file, CacheState.STREAMING);
								refreshView = true;
							} else {
								audio.audioCacheService.setState(file, CacheState.PLAYING);
								refreshView = true;
							}
						} else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setState(file, CacheState.PAUSED);
							refreshView = true;
						}
					}
				}
			}
		} else {
			// Without a player service, only the cached flags are reconciled and play states are
			// left as they are.
			for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); i++) {
				AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String file = item.getUri();
					if (audio.audioCacheService.containsUri(file)) {
						CacheItem itemInfo = audio.audioCacheService.getCacheItem(file);
						if (itemInfo.isCached() && (!networkConnected || !Audio114718.isCached(audio, file))) {
							audio.audioCacheService.setCached(file, false);
							refreshView = true;
						}
					}
				}
			}
		}
		return new Boolean(refreshView);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		Boolean refresh = (Boolean)obj;
		if (!isCancelled()) {
			if (refresh.booleanValue()) {
				BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	Audio114718 audio;
}
