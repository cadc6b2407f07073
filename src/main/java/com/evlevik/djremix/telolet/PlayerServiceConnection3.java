/*
 * On binding to the audio service it stores the service, refreshes the seek bar and reconciles
 * playlists. A matching service playlist replaces the activity's own, while an empty or absent one
 * is replaced by the activity's playlist. It then starts track 0 if a sync was pending and updates
 * the shuffle and repeat indicators. Disconnection only lowers serviceBound.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3
  implements ServiceConnection
{
   final Audio114976 activity;

  PlayerServiceConnection3(Audio114976 activity)
  {
    this.activity = activity;
  }

  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.activity.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.activity.serviceBound = true;
    this.activity.refreshSeekBar();
    // A paused service starts the time label blinking as soon as the connection is made.
    if (this.activity.audioService.getState() == PlayerState.Paused)
      this.activity.progressTicker.start();
    if ((this.activity.playlist != null) && (this.activity.audioService != null))
    {
      Playlist servicePlaylist = this.activity.audioService.getPlaylist();
      // A non-empty service playlist that does not match is left alone on both sides.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // adopt the playlist the service is already holding
        if (this.activity.playlist.matches(servicePlaylist))
        {
          this.activity.playlist = servicePlaylist;
          this.activity.audioService.onPlaylistChanged();
          this.activity.audioService.setAutoResume(false);
          TrackListAdapter tracklistadapter = (TrackListAdapter)this.activity.getListAdapter();
          if (tracklistadapter != null)
            tracklistadapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.onPlaylistChanged();
        this.activity.audioService.setAutoResume(false);
      }
      // Track 0 is started only when a sync was requested.
      if (this.activity.needsSync)
      {
        // needsSync is cleared after starting, so a later reconnect does not restart from track 0.
        this.activity.playTrackAt(0);
        this.activity.needsSync = false;
      }
    }
    // Runs whether or not the activity has a playlist.
    this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }
    
  

  public final void onServiceDisconnected(ComponentName name)
  {
    this.activity.serviceBound = false;
  }
}
