/*
 * Reacts to the playlist manager's broadcasts for the Audio114727 screen. On a load or an
 * expansion it takes the Playlist left in Audio114727_PlaylistManager's static slot and copies the
 * stored repeat and shuffle modes into it. It then makes that list the activity's list, syncs the
 * player and refreshes the rows and indicators. A failed load starts an expansion, and a finished
 * or failed expansion hides the action-bar progress.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio114727$PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio114727 activity;

		public Audio114727$PlaylistManagerReceiver(Audio114727 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context ctx, Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();
			if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // mustSync is true when a service is bound and its list is null or matches the
		        // activity's old list. It is computed before activity.playlist is replaced, so the
		        // match tests the list being swapped out.
		        final boolean mustSync = !(activity.audioService == null ||
		        						  activity.audioService.getPlaylist() != null &&
		        						  !activity.audioService.getPlaylist().matches(activity.playlist));

				// Restore previous repeat and shuffle setting in the new Playlist object.
		        
		        final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
		        
				// The slot is read rather than an intent extra. A null slot leaves the activity
				// list, the player and the saved file untouched.
				final Playlist loadedList = Audio114727_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					activity.playlist = loadedList;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					// syncServicePlaylist carries the player's current track over when its list
					// matches, and hands the new list to the service.
					activity.syncServicePlaylist(activity.playlist);
			        activity.restoreListState(activity.getListView());
					activity.updateIndicators();
					// The loaded list is saved back at once. savePlaylist also places it in the
					// manager's slot again before sending SAVE.
					activity.savePlaylist();
				
					// When mustSync holds, audioService is non-null, so this dereference cannot
					// see a null service.
					if (mustSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.onPlaylistChanged();
					}
					activity.updateSeekBar();
					if (activity.audioService != null &&
						activity.isPlayingPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
						activity.startAutoHide();
					}
				}
			} else if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// After PLAYLIST_NOT_LOADED the list is rebuilt through expandPlaylist, which also
				// starts the refresh spinner.
				activity.expandPlaylist();
			} else if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        final boolean mustSync = !(activity.audioService == null ||
		        						  activity.audioService.getPlaylist() != null &&
		        						  !activity.audioService.getPlaylist().matches(activity.playlist));
				
				// Restore previous repeat and shuffle setting in the new Playlist object.
		        
		        final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();

				final Playlist expandedList = Audio114727_PlaylistManager.getLoadedPlaylist();
				if (expandedList != null) {
					activity.playlist = expandedList;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
			        activity.restoreListState(activity.getListView());
					// This branch does not save, because expandPlaylist already asked the manager
					// to save after expanding.
					activity.updateIndicators();
	
					if (mustSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.onPlaylistChanged();
					}
				}
				// The spinner is hidden even when the slot is empty, so it does not outlive the
				// expansion request.
				activity.hideRefreshProgress();
			} else if (!"com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status hides
				// the spinner, and valueOf throws on an unknown status name.
				final String status = broadcastIntent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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
