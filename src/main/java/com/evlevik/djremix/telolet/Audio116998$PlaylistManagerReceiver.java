/*
 * Reacts to the playlist manager service's broadcasts for this activity. A loaded or expanded
 * playlist is taken from the manager's static current-playlist slot. The activity's stored shuffle
 * and repeat modes are put on it. It becomes activity.playlist, is handed to the audio service,
 * and the list and mode indicators are refreshed. A failed load triggers expandPlaylist, whose
 * answer comes back here as PLAYLIST_EXPANDED. An ERROR with status ERROR_EXPANDING stops the
 * refresh spinner.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver triggered when the playlist manager service raises its events.
 */
public class Audio116998$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Owning activity whose playlist field and helper methods this receiver reads and replaces;
     * set once in the constructor.
     */
    final Audio116998 activity;

    public Audio116998$PlaylistManagerReceiver(Audio116998 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is measured against the old activity.playlist before it is replaced, so it
            // records whether the service was on this screen's list or had no list at all.
            boolean isCurrentPlaylist =
                    activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                                    activity.audioService.getPlaylist().matches(activity.playlist));
            // Both modes are read before the swap so the new list takes the stored shuffle and
            // repeat settings, overriding whatever modes the loaded list carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager service hands the Playlist back through a static slot; when it is null,
            // the current list, adapter and service stay as they were.
            Playlist newPlaylist = Audio116998_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist returns early when the service's list does not match the new
                // one; the isCurrentPlaylist block below then still hands the list over.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // A freshly loaded list is written back through savePlaylist, which puts
                // activity.playlist into the static slot and starts a SAVE request.
                activity.savePlaylist();
                if (isCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.onPlaylistChanged();
                }
                activity.refreshPlaybackUi();

                // refreshPlaybackUi sets the buttons but not the pause animation, so a paused
                // player on this list gets its blinking time restarted here.
                if (activity.audioService != null && activity.isCurrentPlaylistActive()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startProgressAnimation();
                }
            }
        } else if ("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // When nothing could be loaded, an EXPAND request is started with the resource array
            // ids and the refresh spinner is shown; the result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same handling as PLAYLIST_LOADED except that nothing is saved here, because
            // expandPlaylist asks the manager to save after expanding, and the playback UI is not
            // refreshed.
            boolean isCurrentPlaylist =
                    activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                                    activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio116998_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                if (isCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.onPlaylistChanged();
                }
            }

            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else if (!"com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch. A STATUS extra that is not a PlaylistStatus constant
            // name makes valueOf throw, and only ERROR_EXPANDING stops the spinner.
            String statusText =
                    intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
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
