/*
 * Reacts to broadcasts from Audio114729_PlaylistManager by installing its current playlist into
 * the activity. On loaded and expanded results, the activity's repeat and shuffle modes are copied
 * onto the new playlist, which is then synced with the service and shown in the list and icons. It
 * is handed to the service when the service had no playlist or its playlist matched the old one.
 * Loaded also saves the playlist and restarts the ticker when paused, expanded hides the refresh
 * progress, not-loaded asks the activity to expand, and an ERROR_EXPANDING status hides the
 * refresh progress.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114729$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Audio114729 activity;

    public Audio114729$PlaylistManagerReceiver(Audio114729 audio114729)
    {
        activity = audio114729;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if("com.evlevik.djremix.telolet.Audio114729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced, so the match is tested against the
            // old playlist. It is true when the service has no playlist and false when no service
            // is bound, which also keeps the later setPlaylist call from running on null.
            final boolean isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            // The current modes are captured and reapplied to the new playlist so repeat and
            // shuffle settings carry over.
            final RepeatMode mode = activity.getRepeatMode();
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            final Playlist p = Audio114729_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity and service unchanged.
            if(p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncPlaylistWithService(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Only the loaded result saves; the expanded branch does not.
                activity.savePlaylist();
                if(isCurrentPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    // The service is given the playlist first and only then told it changed.
                    activity.audioService.onPlaylistChanged();
                }
                activity.updateSeekBar();
                // The ticker is started when the service is paused on this playlist.
                if(activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused && activity.progressTicker != null)
                    activity.progressTicker.start();
            }
        } else
        if("com.evlevik.djremix.telolet.Audio114729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            activity.expandPlaylist();
        else
        if("com.evlevik.djremix.telolet.Audio114729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same old-playlist comparison as in the loaded branch, taken before the swap.
            final boolean isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            final RepeatMode mode = activity.getRepeatMode();
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            final Playlist p = Audio114729_PlaylistManager.getCurrentPlaylist();
            if(p != null)
            {
                activity.playlist = p;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncPlaylistWithService(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                if(isCurrentPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.onPlaylistChanged();
                }
            }
            // Runs even when no playlist was returned, so the refresh indicator is hidden in
            // either case.
            activity.hideRefreshProgress();
        } else
        if("com.evlevik.djremix.telolet.Audio114729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            ;
        else
        if("com.evlevik.djremix.telolet.Audio114729.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String statusName = intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
            if(statusName != null)
            {
                // A status name that matches no PlaylistStatus constant leaves this null, and
                // nothing happens; ERROR_EXPANDING is the only status acted on.
                PlaylistStatus status = null;
                try
                {
                    status = PlaylistStatus.valueOf(statusName);
                }
                catch(IllegalArgumentException e)
                {
                }
                if(status != null)
                switch(status)
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
