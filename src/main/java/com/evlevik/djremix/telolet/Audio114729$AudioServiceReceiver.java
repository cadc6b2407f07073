/*
 * Turns broadcasts from the audio service into UI updates on the Audio114729 activity, and does so
 * only while that activity reports it is playing its own playlist. A state-change broadcast
 * carries a state name that is parsed into a PlayerState. Each known state then sets the
 * play/pause buttons, seek bar, elapsed time, progress ticker and blink view, and the list adapter
 * is told to redraw. Position broadcasts move the seek bar and time label, now-playing text
 * broadcasts set the title, and error broadcasts show their message.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio114729$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * The activity whose fields and methods every broadcast updates; it is set once in the
     * constructor.
     */
    final Audio114729 activity;

    public Audio114729$AudioServiceReceiver(Audio114729 audio114729)
    {
        activity = audio114729;
    }

    /**
     * Returns null instead of throwing when the extra is missing or matches no PlayerState
     * constant; valueOf is case-sensitive, so "playing" in lowercase also gives null.
     */
    private static PlayerState parseState(String state)
    {
        if(state == null)
            return null;
        try
        {
            return PlayerState.valueOf(state);
        }
        catch(IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Broadcasts of every action are ignored unless this returns true.
        if(activity.isPlayingThisPlaylist())
        {
            if("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");
                PlayerState playerState = parseState(state);
                // A null state skips the switch, but the adapter below is still notified.
                if(playerState != null)
                switch(playerState)
                {
                default:
                    break;

                // Shows the service's now-playing text only if the service is bound, puts the
                // buttons in playing mode, stops the ticker with the blink view visible, and
                // resets progress and time to zero.
                case Preparing:
                    if(activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    if(activity.progressTicker != null && activity.blinkView != null)
                    {
                        activity.progressTicker.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;

                // Paused is the only state here that starts the progress ticker; the other
                // branches stop it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if(activity.progressTicker != null)
                        activity.progressTicker.start();
                    break;

                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if(activity.progressTicker != null && activity.blinkView != null)
                    {
                        activity.progressTicker.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Stopped:
                    // Looks up the seek bar by id if it is not yet cached, so the reset to zero
                    // can still happen.
                    if(activity.seekBar == null)
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if(activity.progressTicker != null && activity.blinkView != null)
                    {
                        activity.progressTicker.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when statusText differs from the no_track string,
                    // so an existing "no track" text stays.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;
                }
                // Runs after every state-change broadcast, including unknown states, so the list
                // redraws each time.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // A missing extra gives position 0, which sets both the progress and the time
                    // label text.
                    int pos = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
            } else
            if("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no_track string. Non-empty text becomes
                // "" when the service is Stopped and statusText is not already no_track, which
                // matches the clearing done in the Stopped branch.
                if(s == null || s.length() == 0)
                    s = activity.getString(R.string.no_track);
                else
                if((activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    s = "";
                activity.setTrackTitle(s);
            } else
            if(!"com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action) && "com.evlevik.djremix.telolet.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
                if(msg != null)
                    activity.setTrackTitle(msg);
            }
        }
    }
}
