/*
 * Keeps the activity's playback controls in step with broadcasts from the audio service. Every
 * action is ignored unless isPlayingPlaylist holds, so broadcasts about another playlist leave
 * this screen alone. The receiver reads and writes the activity's package-private fields (seekBar,
 * progressTicker, timeCurrent, statusText) directly. Each STATE_CHANGED ends with a list adapter
 * refresh, so the rows follow the new state.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast Receiver to receive notification of state changes
 * from the audio service.
 */
public class Audio114721$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity creates and registers this receiver in onStart and unregisters it in onStop, so
	 * it only runs while the screen is started.
	 */
	public Audio114721$AudioServiceReceiver(Audio114721 audioServiceActivity)
	{
		this.activity = audioServiceActivity;
	}

	final Audio114721 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// Only handle broadcasts while the service plays our playlist.
		if (activity.isPlayingPlaylist())
		{
			if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");

				// valueOf needs the extra to be the exact name of a PlayerState constant; a
				// missing or unknown name throws.
				final PlayerState state = PlayerState.valueOf(stateString);

				switch (state)
				{
				case Paused:
					// While paused, the ticker blinks the current-time label. The other states
					// stop it and force the label visible, so it is never left hidden mid-blink.
					activity.updatePlayPauseButtons(false);
					if (activity.progressTicker != null)
					{
						activity.progressTicker.start();
					}
					break;

				// A new track is loading, so the title is taken from the service and the progress
				// restarts at zero.
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);
					if (activity.progressTicker != null  &&  activity.timeCurrent != null)
					{
							activity.progressTicker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;

				case Playing:

					// updateProgress re-reads duration and position and, while playing, posts
					// progressRunnable after 1000 ms.
					activity.updateProgress();
					activity.updatePlayPauseButtons(true);
					if (activity.progressTicker != null  &&  activity.timeCurrent != null)
					{
							activity.progressTicker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;

				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (activity.seekBar == null)
					{
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressTicker != null  &&  activity.timeCurrent != null)
					{
							activity.progressTicker.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
					}

					if (activity.statusText != null)
					{
						final String noTrack = activity.getString(R.string.no_track);

						// The title is cleared only when it shows something other than the
						// no-track placeholder, so the placeholder stays.
						if (!activity.statusText.equals(noTrack))
						{
							// Clear the now playing text.
							activity.setTrackTitle("");
						}
					}

					break;

				default:
					break;
				}

				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra gives 0. Positions share units with the seek bar maximum,
					// which updateProgress sets from getDuration.
					final int currentPosition = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String nowPlayingText = intent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");

				String statusText = null;

				// Null or empty text shows the no-track placeholder.
				if (nowPlayingText == null  ||  nowPlayingText.length() == 0)
				{
					statusText = activity.getString(R.string.no_track);
				}
				else
				{
					statusText = nowPlayingText;

					// While stopped, real text is blanked unless the placeholder is showing, the
					// same rule as the Stopped case.
					if (activity.audioService != null  &&  activity.audioService.getState() == PlayerState.Stopped)
					{
						if (activity.statusText != null)
						{
							final String noTrack = activity.getString(R.string.no_track);

							if (!activity.statusText.equals(noTrack))
							{
								// Keep the text cleared while stopped.
								statusText = "";
							}
						}
					}
				}

				activity.setTrackTitle(statusText);
			}
			else if ("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do on track changes.
			}
			else if ("com.evlevik.djremix.telolet.broadcast.ERROR".equals(action))
			{
				final String errorString = intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the title unchanged.
				if (errorString != null)
				{
					activity.setTrackTitle(errorString);
				}
			}
		}
	}

}
