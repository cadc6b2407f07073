/*
 * Checks every playlist item's entry in the audio cache service against current connectivity and
 * player state on a background thread, then redraws the list when anything changed. doInBackground
 * walks activity.playlist once. Entries marked cached are unmarked when offline or when isCached
 * reports false. When a player is bound, queued entries are enqueued again on Wi-Fi and playback
 * state is broadcast for stale or current items. onPostExecute notifies the list adapter only for
 * a true result. No constructor sets activity, so it must be assigned before execute.
 */
package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{
    /**
     * Read on the worker thread for the playlist and both services; a null playlist or cache
     * service makes the task return false.
     */
    Audio114717 activity;

    // Returns whether any cache entry changed and the list needs redrawing
    protected final Object doInBackground(Object params[])
    {
        // Set by every unmark or state broadcast; download requests alone do not set it.
        boolean changed = false;
        if (activity.playlist != null && activity.audioCacheService != null)
        {
            // Read once per run, so every item in a pass sees the same connectivity.
            boolean connected = NetworkUtil.isConnected();
            boolean wifiConnected = NetworkUtil.isWifiConnected();
            // With no player bound only the cached-flag check in the else branch runs, and no
            // playback state is broadcast.
            if (activity.audioService != null)
            {
                // The current item counts only when the service plays this same playlist. When
                // playingThisList is false, isCurrent plays no role, since every use of it also
                // needs playingThisList.
                boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playingThisList)
                {
                    currentItem = activity.audioService.getCurrentItem();
                } else
                {
                    currentItem = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                // Cancelling stops the loop between items; the partial result is then dropped
                // because onPostExecute checks isCancelled.
                for (int k = 0; k < itemCount && !isCancelled(); k++)
                {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null)
                    {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Items without a cache entry skip this block but can still receive a
                        // playback broadcast below.
                        if (activity.audioCacheService.containsUri(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.isCached())
                            {
                                boolean stillCached;
                                // A cached entry stays cached only while connected and while
                                // its file exists. Offline, every cached entry is
                                // marked uncached.
                                if (connected && Audio114717.isCached(activity, uri))
                                {
                                    stillCached = true;
                                } else
                                {
                                    stillCached = false;
                                }
                                if (!stillCached)
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Queued items are enqueued again only on Wi-Fi, and only when
                            // cacheable and not a live stream.
                            if (wifiConnected && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getType().isLiveStream())
                                {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else
                            if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisList || !isCurrent))
                            {
                                // Example: the service moved from item 2 to item 3 of this list,
                                // so item 2's entry, still PLAYING, is set to STOPPED here. When
                                // the service plays another playlist, every PLAYING or STREAMING
                                // entry here is stopped.
                                activity.audioCacheService.broadcastStatusChange(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs after the stop check, so the current item ends the pass with its
                        // live state; when the player is neither playing nor paused nothing is
                        // broadcast.
                        if (playingThisList && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.broadcastStatusChange(uri, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.broadcastStatusChange(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.broadcastStatusChange(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                int itemCount = activity.playlist.size();
                for (int j = 0; j < itemCount && !isCancelled(); j++)
                {
                    AudioItem item = activity.playlist.getItem(j);
                    if (item != null)
                    {
                        String uri = item.getUri();
                        if (activity.audioCacheService.containsUri(uri) && activity.audioCacheService.getCacheItem(uri).isCached())
                        {
                            boolean stillCached;
                            if (connected && Audio114717.isCached(activity, uri))
                            {
                                stillCached = true;
                            } else
                            {
                                stillCached = false;
                            }
                            if (!stillCached)
                            {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        // Boxed because the untyped AsyncTask passes an Object to onPostExecute, which unboxes it.
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        // Every path of doInBackground returns a Boolean, so the unboxing below cannot meet null.
        Boolean changed = (Boolean)result;
        if (!isCancelled() && changed.booleanValue())
        {
            // The adapter must be a BaseAdapter or the cast fails; a null adapter skips the
            // redraw.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
