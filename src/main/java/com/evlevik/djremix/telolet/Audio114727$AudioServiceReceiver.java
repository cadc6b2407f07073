/*
 * Turns player broadcasts into updates on the Audio114727 screen, but only while the bound service
 * plays that screen's own list. State changes switch the play and pause buttons, reset or refresh
 * the seek bar, and start or stop the auto-hide of the current time. Position changes move the
 * seek bar and the time label, and now-playing text and error messages go to the title line. The
 * receiver reads and writes the activity's package-private fields and calls its update methods
 * directly.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
	 * Gets notified when the player's state, position, now-playing text
	 * changes or an error occurs, and updates the user interface accordingly.
	 */
	public class Audio114727$AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio114727 activity;

		public Audio114727$AudioServiceReceiver(Audio114727 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context ctx, Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();
			// Broadcasts that arrive while no service is bound, or while the service plays a
			// different list, are dropped. This keeps this screen's controls tied to its own
			// list's playback.
			if (activity.isPlayingPlaylist()) {
				if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action)) {
					final String playerStateAsString = broadcastIntent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");
					broadcastIntent.getIntExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for an unknown state name and
					// NullPointerException if the STATE extra is missing.
					switch (PlayerState.valueOf(playerStateAsString)) {
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							activity.stopAutoHide();
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setTimeCurrent("0:00");
							break;
						case Stopped:
							activity.resetSeekBar();
							activity.updatePlayPauseButtons(false);
							activity.stopAutoHide();
							// On stop the title is cleared unless it already shows the no-track
							// text. statusText holds the last text passed to setTrackTitle.
							if (activity.statusText != null &&
					        	!(activity.statusText.equals(activity.getString(R.string.no_track)))) {
								activity.setTrackTitle("");
							}
							break;
						case Playing:
								activity.updateSeekBar();
								activity.updatePlayPauseButtons(true);
								activity.stopAutoHide();
								break;
						case Paused:
							activity.updatePlayPauseButtons(false);
							activity.startAutoHide();
							break;
						default:
							break;
					}
					// After every state change the rows are redrawn, so row views that depend on
					// playback state follow the new state.
					final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						final int seekPosition = broadcastIntent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = broadcastIntent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no-track string. Otherwise the title is
					// blanked when the service is stopped and the current title is something other
					// than the no-track text.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null &&
							activity.audioService.getState() == PlayerState.Stopped &&
				        	activity.statusText != null &&
				        	!(activity.statusText.equals(activity.getString(R.string.no_track)))) {
							text = "";
						}
					}
					activity.setTrackTitle(text);
				} else if (!"com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action)
						&& "com.evlevik.djremix.telolet.broadcast.ERROR".equals(action)) {
					final String errorMsg = broadcastIntent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						activity.setTrackTitle(errorMsg);
					}
				}
			}
		}
	}
