/*
 * Runs the background cache pass for Audio114731. For each playlist item it clears cached flags
 * that no longer hold, downloads queued items on an unlimited network, and keeps play states in
 * step with the audio service, then returns whether anything changed. onPostExecute refreshes the
 * adapter only after an uncancelled run that changed something. The activity field must be set
 * before execute().
 */
package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask extends AsyncTask {
	Audio114731 activity;

	final protected Object doInBackground(
			Object[] params
			) {
		boolean changed = false;
		if ((this.activity.playlist != null)
				&& (this.activity.cacheService != null)) {
			boolean online = NetworkUtil.isConnected();
			boolean unlimited = NetworkUtil.isWifiConnected();
			// Without a bound audio service, only the stale-flag pass below runs.
			if (this.activity.audioService != null) {
				AudioItem currentItem = null;

				boolean playingThisList = this.activity.playlist.matches(this.activity.audioService
						.getPlaylist());

				if (playingThisList) {
					currentItem = this.activity.audioService.getCurrentItem();
				} else
					currentItem = AudioItem.empty();
				int count = this.activity.playlist.size();

				changed = false;
				// isCancelled() is tested before each item, so a cancel leaves earlier updates in
				// place.
				for (int i = 0; (i < count) && (!isCancelled()); ++i) {
					AudioItem item = this.activity.playlist
							.getItem(i);
					if (item == null)
						continue;

					String key = item.getUri();

					boolean isCurrent = item.isSameAs(currentItem);

					if (this.activity.cacheService.containsUri(key)) {
						CacheItem cacheItem = this.activity.cacheService
								.getCacheItem(key);

						// keep the cached flag only while online and the track is still active
						if (cacheItem.isCached()
								&& !((online)
										&& (this.activity
												.isCached(
														key)))) {
							this.activity.cacheService
									.setCached(key,
											false);
							changed = true;
						}

						CacheState state = cacheItem.getState();

						// Queued entries are only downloaded on an unlimited network, and only
						// when they are cacheable and not a live stream.
						if ((unlimited)
								&& (state == CacheState.QUEUED)) {
							if (item.isCacheable()
									&& !item.getType().isLiveStream())
								this.activity.cacheService.download(
										item.getUri(),
										false,
										false);

						} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
								&& ((!playingThisList) || (!isCurrent))) {
							// Example: item B marked PLAYING while item A is current is moved to
							// STOPPED.
							this.activity.cacheService.setState(
									key,
									CacheState.STOPPED);
							changed = true;
						}
					}
					// The current item of the playing list takes its state from the service even
					// without a cache entry. When the service is neither playing nor paused, that
					// state is left unchanged.
					if ((!playingThisList) || (!isCurrent))
						continue;
					if (this.activity.audioService.isPlaying()) {
						if (this.activity.audioService.isStreaming()) {
							this.activity.cacheService
									.setState(key,
											CacheState.STREAMING);
							changed = true;
						} else {
							this.activity.cacheService
									.setState(key,
											CacheState.PLAYING);
							changed = true;
						}
					} else if (this.activity.audioService.isPaused()) {
						this.activity.cacheService
								.setState(key,
										CacheState.PAUSED);
						changed = true;
					}
				}
			} else {
				int count = this.activity.playlist.size();

				changed = false;
				for (int i = 0; (i < count) && (!isCancelled()); ++i) {
					AudioItem item = this.activity.playlist
							.getItem(i);
					if (item == null)
						continue;
					String key = item.getUri();
					if (!this.activity.cacheService.containsUri(key))
						continue;

					// Same rule as the first pass: a cached flag survives only when online and
					// only if isCached still accepts the key. When offline, every cached entry is
					// cleared.
					if (this.activity.cacheService.getCacheItem(key).isCached()) {
						if ((online)
								&& (this.activity
										.isCached(
												key)))
							continue;
						else
							this.activity.cacheService
									.setCached(key,
											false);
						changed = true;
					}

				}

			}
		}

		// Boxed for the Object-typed result that onPostExecute reads.
		return new Boolean(changed);
	}

	final protected void onPostExecute(Object result) {
		if ((!isCancelled()) && (((Boolean) result).booleanValue())) {
			BaseAdapter adapter = (BaseAdapter) this.activity
					.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	final protected void onCancelled() {
	}
}
