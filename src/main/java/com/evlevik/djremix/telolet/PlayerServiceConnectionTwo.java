/*
 * Ties Audio116998 to the player service: on connect it stores the service, marks it bound,
 * refreshes the playback display and mode indicators, and settles which playlist instance the
 * screen and the service share, while on disconnect it only clears the bound flag.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionTwo
	implements ServiceConnection
{
	final Audio116998 activity;

	PlayerServiceConnectionTwo(Audio116998 activity)
	{
		this.activity = activity;
	}

	/**
	 * Keeps the service, refreshes the controls, then gives the service this playlist when it has
	 * none, or adopts the service's when it matches.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
		// ClassCastException.
		this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
		this.activity.serviceBound = true;
		this.activity.refreshPlaybackUi();
		// A service that is already paused when binding starts the progress animation right away.
		if (this.activity.audioService.getState() == PlayerState.Paused)
			this.activity.startProgressAnimation();
		if (this.activity.playlist != null)
		{
			Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			// An empty service playlist counts as none, so the screen's playlist replaces it; a
			// non-empty one that does not match is left alone, and neither side changes.
			if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
			{
				if (this.activity.playlist.matches(servicePlaylist))
				{
					// Adopting the service's instance makes screen, service and adapter hold one
					// object, so index and mode changes made through one are seen by all.
					this.activity.playlist = servicePlaylist;
					this.activity.audioService.onPlaylistChanged();
					this.activity.audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter)this.activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.onPlaylistChanged();
				this.activity.audioService.setAutoResume(false);
			}
			// Track 0 is started only once the playlist is settled, and the flag is then cleared
			// so a later rebind does not restart it.
			if (this.activity.needsListRefresh)
			{
				this.activity.playTrackAt(0);
				this.activity.needsListRefresh = false;
			}
		}
		// Runs even when the screen has no playlist.
		this.activity.updateModeIndicators();
	}

	// Only the flag is cleared; the audioService reference is kept.
	public final void onServiceDisconnected(ComponentName name)
	{
		this.activity.serviceBound = false;
	}
}
