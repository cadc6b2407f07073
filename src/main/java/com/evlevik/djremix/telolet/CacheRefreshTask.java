package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Rechecks each playlist item's cache and play state against the network and the player in the
 * background. The list is redrawn only when something changed.
 */
final class CacheRefreshTask extends AsyncTask
{
    Audio114717 activity;

    // Returns whether any cache entry changed and the list needs redrawing
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag3 = false;
        // Without a playlist or a cache service nothing is checked and the result is false.
        if (activity.playlist != null && activity.audioCacheService != null)
        {
            boolean flag1 = NetworkUtil.isConnected();
            boolean flag = NetworkUtil.isWifiConnected();
            if (activity.audioService != null)
            {
                // The current item counts only when the service plays this same playlist. When
                // flag2 is false, flag4 plays no role, since every use of it also needs flag2.
                boolean flag2 = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem audioitem;
                if (flag2)
                {
                    audioitem = activity.audioService.getCurrentItem();
                } else
                {
                    audioitem = AudioItem.empty();
                }
                int k1 = activity.playlist.size();
                // Stops early when cancelled; the partial result is then not used for a redraw.
                for (int k = 0; k < k1 && !isCancelled(); k++)
                {
                    AudioItem audioitem1 = activity.playlist.getItem(k);
                    if (audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        boolean flag4 = audioitem1.isSameAs(audioitem);
                        if (activity.audioCacheService.containsUri(s))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                            if (cacheitem.isCached())
                            {
                                boolean flag12;
                                // A cached entry stays cached only while connected and while
                                // its file exists. Offline, every cached entry is
                                // marked uncached.
                                if (flag1 && Audio114717.isCached(activity, s))
                                {
                                    flag12 = true;
                                } else
                                {
                                    flag12 = false;
                                }
                                if (!flag12)
                                {
                                    activity.audioCacheService.setCached(s, false);
                                    flag3 = true;
                                }
                            }
                            CacheState cachestate = cacheitem.getState();
                            // Queued items are enqueued again only on Wi-Fi, and only when
                            // cacheable and not a live stream.
                            if (flag && cachestate == CacheState.QUEUED)
                            {
                                if (audioitem1.isCacheable() && !audioitem1.getType().isLiveStream())
                                {
                                    activity.audioCacheService.download(audioitem1.getUri(), false, false);
                                }
                            } else
                            if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag2 || !flag4))
                            {
                                // A row still shown as playing or streaming that is not the
                                // current item of this playlist is reset to STOPPED.
                                activity.audioCacheService.broadcastStatusChange(s, CacheState.STOPPED);
                                flag3 = true;
                            }
                        }
                        // The current item then gets its live state, even if the cache service
                        // holds no entry for it. Each pass while playing or paused reports a
                        // change, so the list redraws every time. Neither state leaves it
                        // unchanged.
                        if (flag2 && flag4)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.broadcastStatusChange(s, CacheState.STREAMING);
                                    flag3 = true;
                                } else
                                {
                                    activity.audioCacheService.broadcastStatusChange(s, CacheState.PLAYING);
                                    flag3 = true;
                                }
                            } else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.broadcastStatusChange(s, CacheState.PAUSED);
                                flag3 = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the player service only the cached-file check runs.
                int l = activity.playlist.size();
                for (int j = 0; j < l && !isCancelled(); j++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(j);
                    if (audioitem2 != null)
                    {
                        String s1 = audioitem2.getUri();
                        if (activity.audioCacheService.containsUri(s1) && activity.audioCacheService.getCacheItem(s1).isCached())
                        {
                            boolean flag9;
                            if (flag1 && Audio114717.isCached(activity, s1))
                            {
                                flag9 = true;
                            } else
                            {
                                flag9 = false;
                            }
                            if (!flag9)
                            {
                                activity.audioCacheService.setCached(s1, false);
                                flag3 = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(flag3);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task or an unchanged result skips the redraw.
        if (!isCancelled() && boolean1.booleanValue())
        {
            // The list adapter must be a BaseAdapter for this cast.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if (baseadapter != null)
            {
                baseadapter.notifyDataSetChanged();
            }
        }
    }
}
