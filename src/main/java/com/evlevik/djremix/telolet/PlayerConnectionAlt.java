/*
 * Binds the Audio114718 activity to the AudioService and reconciles the two playlists when the
 * binder arrives. The service is stored and isBound set before updateSeekBar, and a paused player
 * starts the auto-hide. When the service's playlist is non-empty and matches, the activity adopts
 * that instance and gives it to the list adapter; when it is null or empty, the activity's
 * playlist is pushed into the service. Disconnect resets only isBound, leaving audioService set.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnectionAlt
    implements ServiceConnection
{
    final Audio114718 activity;

    PlayerConnectionAlt(Audio114718 audio114718)
    {
        activity = audio114718;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.isBound = true;
        activity.updateSeekBar();
        Audio114718.debugPosition();
        if (activity.audioService.getState() == PlayerState.Paused)
        {
            Audio114718.startAutoHide(activity);
        }
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0)
            {
                // Adopt the playlist the service is already playing
                if (activity.playlist.matches(playlist))
                {
                    activity.playlist = playlist;
                    activity.audioService.onPlaylistChanged();
                    activity.audioService.setAutoResume(Audio114718.debugCache());
                    Audio114718.debugCache();
                    TrackListAdapter tracklistadapter = (TrackListAdapter)activity.getListAdapter();
                    if (tracklistadapter != null)
                    {
                        tracklistadapter.setPlaylist(playlist);
                    }
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.onPlaylistChanged();
                activity.audioService.setAutoResume(Audio114718.debugCache());
            }
            Audio114718.debugCache();
            // Reached only when the activity has a playlist; playFirstTrack runs before
            // clearNeedsListRefresh.
            if (activity.needsListRefresh)
            {
                Audio114718.playFirstTrack(activity);
                Audio114718.clearNeedsListRefresh(activity);
            }
        }
        Audio114718.updateIndicators(activity);
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.isBound = false;
    }
}
