/*
 * Turns playback broadcasts from the audio service into updates of the owning screen's title, seek
 * bar, time label, play and pause buttons and list. A broadcast is ignored unless the service is
 * playing the screen's own playlist. STATE_CHANGED switches on the player state and then redraws
 * the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR
 * shows its message.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio114717$AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * Screen whose fields and static helpers every branch updates; set once in the constructor.
   */
  final Audio114717 owner;

  public Audio114717$AudioServiceReceiver(Audio114717 owner)
  {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // isPlayingPlaylist is also false while the service is not bound, so broadcasts that arrive
    // before the connection are dropped.
    if (this.owner.isPlayingPlaylist()) {
      if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action)) {
        String istate = intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");

        // valueOf throws if the STATE extra is missing or names no PlayerState constant.
        switch (PlayerState.valueOf(istate))
        {
        // A new track is being prepared: the title takes the service's now-playing text, progress
        // goes back to zero and auto-hide is cancelled so the time label stays visible.
        case Preparing:
          if (this.owner.audioService != null) {
            this.owner.setTrackTitle(this.owner.audioService.getNowPlayingText());
          }
          Audio114717.updatePlayPauseButtonsOf(this.owner, true);
          Audio114717.cancelAutoHide(this.owner);
          if (this.owner.seekBar != null) {
            this.owner.seekBar.setProgress(0);
          }
          this.owner.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio114717.resetSeekBar(this.owner);
          Audio114717.updatePlayPauseButtonsOf(this.owner, false);
          Audio114717.cancelAutoHide(this.owner);
          // The title is blanked only when it shows something other than the no_track text, so
          // that placeholder survives a stop.
          if ((this.owner.statusText != null) && (!this.owner.statusText.equals(this.owner.getString(R.string.no_track))))
          {
            this.owner.setTrackTitle("");
          }
          break;
        case Playing:
          {
            Audio114717.debugPlayback();
            this.owner.updateSeekBar();
            Audio114717.updatePlayPauseButtonsOf(this.owner, true);
            Audio114717.cancelAutoHide(this.owner);
            break;
          }
        // Paused shows the play button and starts the screen's auto-hide controller; Preparing,
        // Stopped and Playing cancel it.
        case Paused:
          Audio114717.updatePlayPauseButtonsOf(this.owner, false);
          Audio114717.startAutoHide(this.owner);
          break;
        default:
          break;
        }

        // The adapter is told its data changed after every state, including states the switch
        // ignores, so the rows are redrawn.
        BaseAdapter adapter = (BaseAdapter)this.owner.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.owner.seekBar != null) {
          int position = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);

          this.owner.seekBar.setProgress(position);
          this.owner.setCurrentTime(Audio114717.formatTime(position));
        } else {
          Audio114717.debugPosition();
        }
      }
      else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Audio114717.debugNowPlaying();
        String nowPlaying = intent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
        // A non-empty text is still blanked when the service is stopped and the title shows real
        // text, matching the Stopped branch; an empty or missing text becomes no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
          if ((this.owner.audioService != null) && (this.owner.audioService.getState() == PlayerState.Stopped)
            && (this.owner.statusText != null) && (!this.owner.statusText.equals(this.owner.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = this.owner.getString(R.string.no_track);
        }

        this.owner.setTrackTitle(nowPlaying);
      } else if ((!"com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action))
        && ("com.evlevik.djremix.telolet.broadcast.ERROR".equals(action))) {
        String errorMessage = intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          this.owner.setTrackTitle(errorMessage);
      }
    }
  }
}
