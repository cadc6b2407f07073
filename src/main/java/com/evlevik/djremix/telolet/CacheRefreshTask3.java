package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that syncs cache flags and play states for each playlist item. The result says
 * whether the list needs redrawing.
 */
final class CacheRefreshTask3 extends
		AsyncTask<Void, Void, Boolean> {
	/**
	 * Must be set before execute. The background pass reads it without a null check.
	 */
	Audio114729 audio;

	@Override
	protected final Boolean doInBackground(Void... params) {
		boolean dataChanged = false;

		// Without a playlist or a cache service, nothing is checked and false is returned.
		if (audio.playlist != null && audio.cacheService != null) {
			boolean cacheOnWifi = Connectivity.isCachingAllowed();
			boolean streamOnCellular = Connectivity.isOnCellular();
			CacheState cacheState;

			// With a player, play states are synced as well. Without one, only cached flags are
			// checked.
			if (audio.audioService != null) {
				boolean isPlayingPlaylist = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());
				// When another playlist is playing, items are compared against AudioItem.empty()
				// instead of a real current track.
				AudioItem currentTrack = isPlayingPlaylist ? audio.audioService
						.getCurrentItem() : AudioItem.empty();
				int playlistSize = audio.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					// Cancellation is checked per item, so a cancelled pass stops partway through.
					if (isCancelled()) {
						break;
					}
					AudioItem item = audio.playlist.get(i);
					if (item != null) {
						String audioSrc = item.getUrl();
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (audio.cacheService.contains(audioSrc)) {
							boolean removeTrack = false;
							CacheItem cacheItem = audio.cacheService
									.get(audioSrc);
							// A cached entry is uncached when caching is not allowed or when
							// validation fails.
							if (cacheItem.isCached() && !cacheOnWifi) {
								removeTrack = true;
							} else if (cacheItem.isCached()
									&& !Audio114729.isCacheValid(audio, audioSrc)) {
								removeTrack = true;
							}
							if (removeTrack) {
								audio.cacheService.setCached(audioSrc, false);
								dataChanged = true;
							}
							cacheState = cacheItem.getState();
							// On cellular, queued remote items with unfinished downloads are
							// dequeued without setting dataChanged. Playing or streaming marks on
							// any non-current track are reset to stopped.
							if (streamOnCellular
									&& cacheState == CacheState.QUEUED) {
								if (item.isRemote()
										&& !item.getDownload().isFinished()) {
									audio.cacheService.setQueued(item.getUrl(), false,
											false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentTrack)) {
								audio.cacheService.setState(audioSrc,
										CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// The current track gets its live state even when the cache service has no
						// entry for it.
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
				int playlistSize = audio.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = audio.playlist.get(i);
					if (item != null) {
						String audioSrc = item.getUrl();
						if (audio.cacheService.contains(audioSrc)) {
							CacheItem cacheItem = audio.cacheService.get(audioSrc);
							if (cacheItem.isCached() && !cacheOnWifi) {
								audio.cacheService.setCached(audioSrc,
										false);
								dataChanged = true;
							} else if (cacheItem.isCached()
									&& !Audio114729.isCacheValid(audio,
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
		// Only tells onPostExecute whether the list must be redrawn.
		return new Boolean(dataChanged);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Boolean dataChanged) {
		// Skipped when cancelled. The adapter is notified only when something changed.
		if (!isCancelled() && dataChanged.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
