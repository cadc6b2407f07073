/*
 * Walks the activity's playlist on a background thread and brings the cache service's per-item
 * cached flag and playback state into line with the network and the audio service. doInBackground
 * returns whether any entry changed, and onPostExecute then refreshes the list adapter. The
 * activity field has no constructor and must be assigned before execute(), because doInBackground
 * dereferences it at once.
 */
package com.evlevik.djremix.telolet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

 final class CacheRefreshTask4 extends AsyncTask
{
  Audio114976 activity;
  
@Override
  final protected Object doInBackground(Object[] params)
  {
    boolean changed = false;
    if (this.activity.playlist != null && this.activity.audioCacheService != null)
    {
      // Read once per run, so a network change mid-loop is seen only on the next run.
      boolean isOnline = NetworkUtil.isConnected();
      boolean isUnlimited = NetworkUtil.isWifiConnected();
      AudioItem currentItem = null;
      boolean playingThisList;
      // With a bound audio service the task also downloads queued items and sets play states;
      // without one it only clears stale cached flags.
      if (this.activity.audioService != null)
      {
        // itemCurrent is only used together with playingThisList, so which item is current matters
        // only when this list is the one playing.
        playingThisList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
        if (playingThisList)
          currentItem = this.activity.audioService.getCurrentItem();
        else
          currentItem = AudioItem.empty();
        int itemCount = this.activity.playlist.size();
        changed = false;
        int itemIndex = 0;
        // Checked before each item, so cancel() stops the walk between items and changes already
        // made stay.
        while (itemIndex < itemCount && !isCancelled())
        {
          AudioItem item = this.activity.playlist.getItem(itemIndex);
          if (item != null)
          {
            String itemKey = item.getUri();
            boolean itemCurrent = item.isSameAs(currentItem);
            if (this.activity.audioCacheService.containsUri(itemKey))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemKey);
              if (cacheItem.isCached())
              {
                // Example: when offline, every cached item is flagged uncached; when online, only
                // the items that the activity's isCached rejects.
                if (!isOnline || !this.activity.isCached(itemKey))
                {
                  this.activity.audioCacheService.setCached(itemKey, false);
                  changed = true;
                }
              }
              CacheState cacheState = cacheItem.getState();
              // Queued items are downloaded only on an unlimited network and only if cacheable and
              // not a live stream.
              if (isUnlimited && cacheState == CacheState.QUEUED)
              {
                if (item.isCacheable() && !item.getType().isLiveStream())
                  this.activity.audioCacheService.download(item.getUri(), false, false);
              }
              else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
              {
                // Any other item still marked PLAYING or STREAMING is set to STOPPED, so at most
                // the current item keeps a play state.
                if (!playingThisList || !itemCurrent)
                {
                  this.activity.audioCacheService.setState(itemKey, CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Runs even when the item has no cache entry, and after the reset above, so the
            // current item ends with the service's live state. If the service is neither playing
            // nor paused, the state is left as is.
            if (playingThisList && itemCurrent)
            {
              if (this.activity.audioService.isPlaying())
              {
                if (this.activity.audioService.isStreaming())
                {
                  this.activity.audioCacheService.setState(itemKey, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.activity.audioCacheService.setState(itemKey, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.activity.audioService.isPaused())
              {
                this.activity.audioCacheService.setState(itemKey, CacheState.PAUSED);
                changed = true;
              }
            }
          }
          itemIndex++;
        }
      }
      else
      {
        int itemCount = this.activity.playlist.size();
        changed = false;
        int itemIndex = 0;
        while (itemIndex < itemCount && !isCancelled())
        {
          AudioItem item = this.activity.playlist.getItem(itemIndex);
          if (item != null)
          {
            String itemKey = item.getUri();
            if (this.activity.audioCacheService.containsUri(itemKey) && this.activity.audioCacheService.getCacheItem(itemKey).isCached() && (!isOnline || !this.activity.isCached(itemKey)))
            {
              this.activity.audioCacheService.setCached(itemKey, false);
              changed = true;
            }
          }
          itemIndex++;
        }
      }
    }
    // Boxed so that onPostExecute can cast the Object result back.
    return new Boolean(changed);
  }

@Override
  protected void onCancelled()
  {
  }

@Override
  final protected void onPostExecute(Object result)
  {
    // A cancelled run, or one with no changes, leaves the list untouched.
    if ((isCancelled()) || (!((Boolean) result).booleanValue()))
      return;
    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }
}
