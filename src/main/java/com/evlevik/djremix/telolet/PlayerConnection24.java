package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound player service, refreshes the controls, then reconciles the screen's playlist
 * with the service's.
 */
final class PlayerConnection24 implements ServiceConnection
{
	PlayerConnection24(Audio114724 a) {
		audio = a;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		audio.serviceBound = true;
		audio.updateControls();
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.autoHideController.start();
		}
		if (audio.playlist != null && audio.audioService != null) {
			Playlist playlist = audio.audioService.getPlaylist();
			// A service with a null or empty playlist is given this screen's one. A non-empty one is
			// adopted only when it matches; otherwise neither side changes.
			if (playlist != null && playlist.size() != 0) {
				if (audio.playlist.matches(playlist)) {
					audio.playlist = playlist;
					audio.audioService.onPlaylistChanged();
					audio.audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter)audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.onPlaylistChanged();
				audio.audioService.setAutoResume(false);
			}
			if (audio.pendingAutoPlay) {
				audio.playTrack(0);
				audio.pendingAutoPlay = false;
			}
		}
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag changes; audioService keeps its last reference.
		audio.serviceBound = false;
	}

	final Audio114724 audio;
}
