/*
 * Installs playlists delivered by the playlist manager service into the activity. The playlist
 * object comes from the static Audio114721_PlaylistManager.getCurrentPlaylist, not from the
 * intent. On a load or expansion, it reapplies the saved shuffle and repeat modes, hands the
 * playlist to the audio service, and refreshes the list and indicators. NOT_LOADED starts an
 * expansion, whose result comes back later as PLAYLIST_EXPANDED. An expansion error only stops the
 * action bar progress indicator.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver to receive notification of various events from PlaylistManager.
 */
public class Audio114721$PlaylistManagerReceiver extends BroadcastReceiver
{
	public Audio114721$PlaylistManagerReceiver(Audio114721 audioListActivity)
	{
		activity = audioListActivity;
	}

	final Audio114721 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is computed before activity.playlist is replaced, so the check compares against
			// the old playlist. With no bound service it is false; a bound service with no
			// playlist gives true.
			boolean isCurrentPlaylist;

			// Hand the new playlist to the service unless the service plays
			// a different playlist.
			isCurrentPlaylist = !(activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)));
			// The preference values replace whatever modes the loaded file carried.
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode shuffle = activity.getShuffleMode();

			Playlist latest = Audio114721_PlaylistManager.getCurrentPlaylist();

			if (latest != null)
			{
				activity.playlist = latest;

				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(shuffle);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				// Update shuffle and repeat indicator
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Re-save the playlist with the updated shuffle and repeat states.
				activity.savePlaylist();

				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.onPlaylistChanged();
				}

				// Restores the paused blink, as a Paused state broadcast would.
				activity.updateProgress();

				if (activity.audioService != null)
				{
					if (activity.isPlayingPlaylist())
					{
						PlayerState state = activity.audioService.getState();

						if (state == PlayerState.Paused)
						{
							if (activity.progressTicker != null)
							{
								activity.progressTicker.start();
							}
						}
					}
				}
			}
		}
		else if ("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist existed, we have
			// to expand a new playlist.
			activity.expandPlaylist();
		}
		else if ("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean isCurrentPlaylist;

			// Same rule as the load branch. No save happens here, because expandPlaylist asks the
			// manager to save after expanding.
			isCurrentPlaylist = !(activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)));
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode shuffle = activity.getShuffleMode();

			Playlist latest = Audio114721_PlaylistManager.getCurrentPlaylist();

			if (latest != null)
			{
				activity.playlist = latest;

				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(shuffle);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.onPlaylistChanged();
				}
			}

			// Must be called for each case, even if the playlist is null.
			activity.hideProgressIndicator();
		}
		else if ("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved.
		}
		else if ("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String errorReply;
			errorReply = intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");

			if (errorReply != null)
			{
				// The status must name a PlaylistStatus constant. Any other error leaves the
				// progress indicator as it is.
				switch (PlaylistStatus.valueOf(errorReply))
				{
				case ERROR_EXPANDING:
					// Stop the progress indicator.
					activity.hideProgressIndicator();
					break;

				default:
					break;
				}
			}
		}
	}
}
