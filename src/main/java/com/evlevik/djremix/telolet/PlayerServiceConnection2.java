/*
 * Wires the bound player service into the Audio114731 activity and reconciles playlists on
 * connect. The service's playlist wins when it matches the activity's, an empty service takes the
 * activity's, and a different non-empty one is left alone. Shuffle and repeat icons are refreshed
 * last.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
	final Audio114731 audio;

	PlayerServiceConnection2(Audio114731 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		AudioService playerService = (AudioService) ((ServiceBinder) service)
				.getService();
		audio.audioService = playerService;
		audio.serviceBound = true;
		audio.updateSeekBar();
		// A paused service still gets the progress ticker started.
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.progressTicker.start();
		}
		if (audio.playlist != null && audio.audioService != null) {
			Playlist existingPlaylist = audio.audioService.getPlaylist();
			// A null or empty service playlist adopts the activity's; auto resume is turned off in
			// both adopting branches.
			if (existingPlaylist == null || existingPlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.onPlaylistChanged();
				audio.audioService.setAutoResume(false);
			} else if (audio.playlist.matches(existingPlaylist)) {
				// The activity and its list adapter switch to the service's playlist instance.
				audio.playlist = existingPlaylist;
				audio.audioService.onPlaylistChanged();
				audio.audioService.setAutoResume(false);
				TrackListAdapter listAdapter = (TrackListAdapter) audio
						.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(existingPlaylist);
				}
			}
			// Track 0 is started only after the playlist has been settled above.
			if (audio.needsSelectionRestore) {
				audio.playTrack(0);
				audio.needsSelectionRestore = false;
			}
		}
		// Runs whether or not a playlist was present, once the service field is set.
		audio.updateShuffleIcon(audio.getShuffleMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
}
