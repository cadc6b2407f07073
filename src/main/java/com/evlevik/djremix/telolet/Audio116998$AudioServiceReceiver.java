/*
 * Turns the audio player's broadcasts into UI updates on the owning Audio116998 activity. The
 * activity registers it in onStart for the state, position, now-playing text, track-changed and
 * error actions, and unregisters it in onStop, so it only acts while the screen is started. Each
 * action is checked against isCurrentPlaylistActive first. A state change sets the play/pause
 * buttons, the blinking progress animation, the seek bar and the title, then redraws the list. A
 * position change moves the seek bar and the time text. Text and error broadcasts go to
 * setTrackTitle, which also stores statusText.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receiver triggered when the media service raises its events.
 */
public class Audio116998$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Owning activity, set once in the constructor; its package-visible fields such as seekBar,
     * statusText and audioService are read and changed directly from onReceive.
     */
    final Audio116998 activity;

    public Audio116998$AudioServiceReceiver(Audio116998 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is dropped unless the activity's playlist matches the service's playlist,
        // so broadcasts about another screen's list leave this one untouched.
        if (activity.isCurrentPlaylistActive()) {
            if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");
                intent.getIntExtra(
                        "com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the STATE extra is null or names no PlayerState
                // constant, so the sender must put one of the constant names in it.
                switch (PlayerState.valueOf(stateName)) {
                    // While paused the play button shows and the current-time view starts its
                    // progress animation; Playing, Preparing and Stopped all stop that animation.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressAnimation();
                        break;
                    case Playing:
                        // refreshPlaybackUi runs first because it re-reads duration and position
                        // from the service and schedules the one-second progress update.
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressAnimation();
                        break;
                    case Preparing:
                        if (activity.audioService != null) {
                            // The service is asked for its text directly because no
                            // NOW_PLAYING_TEXT_CHANGED broadcast may have arrived yet for the
                            // track being prepared.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressAnimation();
                        // The position is set back to 0:00 before the new track reports a duration
                        // or position.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressAnimation();
                        // The title is cleared only when statusText is non-null and differs from
                        // the no-track string; a null or no-track statusText is kept as it is.
                        if (activity.statusText == null ||
                                activity.statusText.equals(activity.getString(R.string.no_track))) {
                        } else {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Whatever the state, the list adapter is notified so the rows are bound again
                // with the new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, neither the bar nor the current-time text is updated for
                // this broadcast.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
                // If there's no nowPlayingText, use the string "No track"
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText == null ||
                            activity.statusText.equals(activity.getString(R.string.no_track))) {
                    } else {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evlevik.djremix.telolet.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
