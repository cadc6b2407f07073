/*
 * Applies results from the playlist manager service to the owning screen. For PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it takes the manager's static playlist and reapplies the saved repeat and
 * shuffle modes. It then hands that playlist to the audio service and redraws the list and
 * indicators. When the service was already on this playlist, it also makes the service adopt the
 * new copy. PLAYLIST_NOT_LOADED starts an expansion from the resource arrays, and an ERROR with
 * ERROR_EXPANDING hides the refresh spinner.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114717$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio114717 owner;

  public Audio114717$PlaylistManagerReceiver(Audio114717 owner)
  {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Stays true only when the service is bound and has either no playlist or one matching the
    // screen's current playlist; tested before the screen's playlist is replaced.
    boolean isCurrentPlaylist = true;
    String action = intent.getAction();
    if ("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      if ((this.owner.audioService == null)
        || ((this.owner.audioService.getPlaylist() != null) && (!this.owner.audioService.getPlaylist().matches(this.owner.playlist)))) {
        isCurrentPlaylist = false;
      }

      // Modes come from preferences, so the replacement playlist carries the user's current repeat
      // and shuffle settings.
      RepeatMode repeatMode = this.owner.getRepeatMode();
      PlaylistMode playlistMode = this.owner.getPlaylistMode();
      Playlist loadedPlaylist = Audio114717_PlaylistManager.getPlaylist();
      if (loadedPlaylist != null) {
        this.owner.playlist = loadedPlaylist;
        this.owner.playlist.setRepeatMode(repeatMode);
        this.owner.playlist.setPlaylistMode(playlistMode);
        // fixServicePlaylist already hands the playlist to a bound service and carries over its
        // current index; the setPlaylist below repeats that hand-over when the service was on this
        // playlist.
        Audio114717.fixServicePlaylist(this.owner, this.owner.playlist);
        Audio114717.refreshListViewOf(this.owner, this.owner.getListView());
        Audio114717.updateIndicators(this.owner);

        // The loaded playlist is written back to the JSON file through the manager's SAVE action.
        this.owner.savePlaylist();

        // isCurrentPlaylist can only be true if audioService was non-null at the check above, so
        // no null check is needed here.
        if (isCurrentPlaylist) {
          this.owner.audioService.setPlaylist(this.owner.playlist);
          this.owner.audioService.onPlaylistChanged();
        }
        Audio114717.debugPlayback();
        this.owner.updateSeekBar();
        Audio114717.debugPosition();
        // While this playlist is paused, auto-hide is started again, as the service's Paused
        // broadcast would do.
        if ((this.owner.audioService != null) && (this.owner.isPlayingPlaylist()) && (this.owner.audioService.getState() == PlayerState.Paused)) {
          Audio114717.startAutoHide(this.owner);
        }
        Audio114717.debugCache();
      }
    }
    else if ("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // No stored playlist could be loaded, so one is built from the resource arrays; the manager
      // answers with PLAYLIST_EXPANDED or ERROR.
      this.owner.expandPlaylist();
    }
    else if ("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.owner.audioService == null)
        || ((this.owner.audioService.getPlaylist() != null) && (!this.owner.audioService.getPlaylist().matches(this.owner.playlist)))) {
        isCurrentPlaylist = false;
      }

      RepeatMode repeatMode = this.owner.getRepeatMode();
      PlaylistMode playlistMode = this.owner.getPlaylistMode();
      Playlist expandedPlaylist = Audio114717_PlaylistManager.getPlaylist();
      if (expandedPlaylist != null) {
        this.owner.playlist = expandedPlaylist;
        this.owner.playlist.setRepeatMode(repeatMode);
        this.owner.playlist.setPlaylistMode(playlistMode);
        Audio114717.fixServicePlaylist(this.owner, this.owner.playlist);
        Audio114717.refreshListViewOf(this.owner, this.owner.getListView());
        Audio114717.updateIndicators(this.owner);

        // Unlike the loaded case, nothing is saved here; the EXPAND request already set
        // SAVE_AFTER_EXPANDING.
        if (isCurrentPlaylist) {
          this.owner.audioService.setPlaylist(this.owner.playlist);
          this.owner.audioService.onPlaylistChanged();
        }
        Audio114717.debugCache();
      }
      // The spinner started by expandPlaylist is hidden even when the manager left no playlist.
      this.owner.hideRefreshProgress();
    }
    else if ((!"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      && ("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.ERROR".equals(action))) {
      String instatus = intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
      if (instatus != null) {
        PlaylistStatus status = PlaylistStatus.valueOf(instatus);

        switch (status) {
        // Only a failed expansion ends the spinner; other error statuses leave it running.
        case ERROR_EXPANDING:
          this.owner.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
