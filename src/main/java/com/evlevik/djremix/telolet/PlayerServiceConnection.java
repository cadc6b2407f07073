/*
 * Wires the player service into Audio114721. On connect, it stores the service, syncs the progress
 * display, reconciles the playlists on both sides, runs any pending auto-play and refreshes the
 * shuffle and repeat indicators. On disconnect, it only clears serviceConnected.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
    PlayerServiceConnection(Audio114721 a) {
        audio = a;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioService = (AudioService)((ServiceBinder)binder).getService();
        audio.serviceConnected = true;
        audio.updateProgress();
        // The progress ticker is started here only when the player is paused.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.progressTicker.start();
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                // If the service already holds a matching non-empty playlist, the activity and the
                // adapter switch to the service's instance so that both share one list. A
                // non-matching list leaves both sides unchanged.
                if (audio.playlist.matches(playlist)) {
                    audio.playlist = playlist;
                    audio.audioService.onPlaylistChanged();
                    audio.audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // If the service's playlist is missing or empty, the activity's playlist is handed
                // to the service instead.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.onPlaylistChanged();
                audio.audioService.setAutoResume(false);
            }
            // Auto-play of the first track waits for this connection and runs once, because the
            // flag is cleared afterwards. It is skipped when the activity has no playlist.
            if (audio.pendingAutoPlay) {
                audio.playTrackAt(0);
                audio.pendingAutoPlay = false;
            }
        }
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.serviceConnected = false;
    }

    final Audio114721 audio;
}
