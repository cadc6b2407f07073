package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio114727's connection to AudioService: stores the service, refreshes the seek bar and
 * reconciles the screen's playlist with the service's.
 */
final class PlayerConnection2 implements ServiceConnection
{
	PlayerConnection2(Audio114727 a) {
		activity = a;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startAutoHide();
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			// A service with a null or empty playlist is given this screen's one. A non-empty one
			// is adopted only when it matches; otherwise neither side changes.
			if (playlist != null && playlist.size() != 0) {
				if (activity.playlist.matches(playlist)) {
					activity.playlist = playlist;
					activity.audioService.onPlaylistChanged();
					activity.audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.onPlaylistChanged();
				activity.audioService.setAutoResume(false);
			}
			if (activity.listNeedsUpdate) {
				activity.playTrack(0);
				activity.listNeedsUpdate = false;
			}
		}
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag changes; audioService keeps its last reference.
		activity.serviceBound = false;
	}

	final Audio114727 activity;
}
