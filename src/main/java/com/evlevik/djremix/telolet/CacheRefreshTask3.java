/*
 * Reconciles the cache service's per-track records with connectivity, file presence and the
 * player's state on a background thread, then redraws the activity's list if any record changed.
 * doInBackground walks the Audio114729 playlist, clearing stale cached flags, starting downloads
 * of queued items on Wi-Fi and setting track states through the cache service, and returns whether
 * it wrote a change. onPostExecute reads that flag on the UI thread. The audio field must be
 * assigned before execute, because doInBackground dereferences it unchecked.
 */
package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends
		AsyncTask<Void, Void, Boolean> {
	Audio114729 audio;

	@Override
	protected final Boolean doInBackground(Void... params) {
		// Stays false when the playlist or cache service is missing or the list is empty, so no
		// redraw follows.
		boolean dataChanged = false;

		if (audio.playlist != null && audio.cacheService != null) {
			// Read once per pass, so every item is judged against the same connectivity snapshot.
			boolean networkConnected = NetworkUtil.isConnected();
			boolean wifiConnected = NetworkUtil.isWifiConnected();
			CacheState cacheState;

			if (audio.audioService != null) {
				// When the service plays another playlist, AudioItem.empty() is compared against
				// instead of the service's current item.
				boolean isPlayingPlaylist = audio.playlist
						.matches(audio.audioService.getPlaylist());
				AudioItem currentTrack = isPlayingPlaylist ? audio.audioService
						.getCurrentItem() : AudioItem.empty();
				int playlistSize = audio.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					// Checked per item; a cancelled pass stops early but keeps writes already
					// made.
					if (isCancelled()) {
						break;
					}
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String audioSrc = item.getUri();
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (audio.cacheService.containsUri(audioSrc)) {
							boolean removeTrack = false;
							CacheItem cacheItem = audio.cacheService
									.getCacheItem(audioSrc);
							// A cached entry is uncached when offline or when its file is
							// gone.
							if (cacheItem.isCached() && !networkConnected) {
								removeTrack = true;
							} else if (cacheItem.isCached()
									&& !audio.isCached(audioSrc)) {
								removeTrack = true;
							}
							if (removeTrack) {
								audio.cacheService.setCached(audioSrc, false);
								dataChanged = true;
							}
							cacheState = cacheItem.getState();
							// On Wi-Fi, queued cacheable items that are not live streams are
							// downloaded without setting dataChanged. Playing or streaming marks on
							// any non-current track are reset to stopped.
							if (wifiConnected
									&& cacheState == CacheState.QUEUED) {
								if (item.isCacheable()
										&& !item.getType().isLiveStream()) {
									audio.cacheService.download(item.getUri(), false,
											false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentTrack)) {
								audio.cacheService.setState(audioSrc,
										CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// Runs even for URIs the cache service lacks, and after any reset above; a
						// current track that is neither playing nor paused keeps its state.
						if (isPlayingPlaylist && isCurrentTrack) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setState(audioSrc,
											CacheState.STREAMING);
									dataChanged = true;
								} else {
									audio.cacheService.setState(audioSrc,
											CacheState.PLAYING);
									dataChanged = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setState(audioSrc,
										CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
			} else {
				// Without a player service only cached flags are reconciled; track states are left
				// untouched.
				int playlistSize = audio.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String audioSrc = item.getUri();
						if (audio.cacheService.containsUri(audioSrc)) {
							CacheItem cacheItem = audio.cacheService.getCacheItem(audioSrc);
							if (cacheItem.isCached() && !networkConnected) {
								audio.cacheService.setCached(audioSrc,
										false);
								dataChanged = true;
							} else if (cacheItem.isCached()
									&& !audio.isCached(
											audioSrc)) {
								audio.cacheService.setCached(audioSrc,
										false);
								dataChanged = true;
							}
						}
					}
				}
			}
		} else {
			if (audio.playlist != null && audio.cacheService == null) {
			}
		}
		return new Boolean(dataChanged);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Boolean dataChanged) {
		// A missing adapter is tolerated, and cancelled or unchanged passes skip the redraw.
		if (!isCancelled() && dataChanged.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
