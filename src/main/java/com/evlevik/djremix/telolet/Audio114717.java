/*
 * A list screen for one fixed playlist that drives an AudioService for playback and an
 * Audio114717_PlaylistManager service that loads, expands and saves the playlist as a JSON file.
 * onStart binds the audio service and registers three receivers, and onStop unbinds and
 * unregisters them, so broadcasts reach the screen only between those calls. The playlist field is
 * shared with the receivers, which replace it when the manager reports a loaded or expanded list
 * and pass it to the service through fixServicePlaylist. Repeat and shuffle modes live in shared
 * preferences and are copied into the screen's and the service's playlists. Track info is fetched
 * by background tasks started from progress dialog 3, and dialog 2 renders the fields they fill.
 */
package com.evlevik.djremix.telolet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio114717 extends SherlockListActivity
  implements View.OnClickListener
{
  private Audio114717$PlaylistManagerReceiver playlistManagerReceiver;
  private CacheRefreshTask backgroundTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, stored in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text for dialog 2; a null or empty value hides that section's heading, line and text views.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; saved as GettingTrackInfo, so a recreated screen counts as
   * busy and loads the playlist with max age 0.
   */
  com.evlevik.djremix.telolet.AudioItem pendingTrackInfoItem;
  /**
   * Task fetching info for pendingTrackInfoItem; cancelled when progress dialog 3 is cancelled and
   * in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a stream URI by isNewBad7Html and kept across recreation; volatile, so a write
   * on one thread is seen by reads on others.
   */
  volatile String lastBad7Html;
  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
  /**
   * True when the resource arrays describe a playlist the manager must expand; controls the reload
   * in onRestart and the save in onStop.
   */
  private boolean playlistIsExpandable;
  /**
   * When set, refreshListView may start track 0 and then clears the flag.
   */
  boolean needsListRefresh;
  private boolean retainingConfig;
  /**
   * List scroll state carried from the saved bundle to onResume, where it is applied once and
   * cleared.
   */
  private Parcelable listState;
  /**
   * Refresh action item; null whenever needRefreshAction is false, and then showRefreshProgress
   * only sets progressPending.
   */
  private com.actionbarsherlock.view.MenuItem refreshMenuItem;
  private boolean progressPending;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Added to adapter positions to turn them into playlist indices in the click and context menu
   * handlers.
   */
  private int playlistOffset;
  Playlist playlist;

  /**
   * Builds the share text for one item. Example: title Song, no album, artist Band, detail Live
   * gives Song (Band, Live), followed by a space and the URI when the item has a shareable URI. An
   * item with an empty title uses its URI alone, and a null item or empty URI gives an empty
   * string. The result is always passed through the listening_to format.
   */
  private String buildListeningText(com.evlevik.djremix.telolet.AudioItem item)
  {
    String title = "";
    String album = "";
    String artist = "";
    String artistDetail = "";
    if (item != null) {
      title = item.getTitle();
      if ((title != null) && (title.length() > 0)) {
        album = item.getAlbum();
        artist = item.getArtist();
        artistDetail = item.getArtistDetail();
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveArtistDetail = (artistDetail != null) && (artistDetail.length() > 0);
        if ((haveAlbum) || (haveArtist) || (haveArtistDetail)) {
          title = title + " (";
          if (haveAlbum) {
            title = title + album;
            if (haveArtist) {
              title = title + ", " + artist;
            }
            if (haveArtistDetail)
              title = title + ", " + artistDetail;
          }
          else if (haveArtist) {
            title = title + artist;
            if (haveArtistDetail)
              title = title + ", " + artistDetail;
          }
          else if (haveArtistDetail) {
            title = title + artistDetail;
          }
          title = title + ")";
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.getUri();
        }
      }
      else
      {
        title = item.getUri();
        if ((title == null) || (title.length() <= 0))
          title = "";
      }
    }
    else {
      title = "";
    }
    return getString(R.string.listening_to, new Object[] { title });
  }

  /**
   * Starts SetRingtoneService for a playlist item after several checks, each of which otherwise
   * shows a toast: external storage must be mounted, a playlist must exist, the index must be
   * valid and the item must not be a live stream. Type 1 is refused when hasPhoneService is false.
   * The type codes are those ringtoneTypeName accepts (1, 2, 4).
   */
  private void setRingtoneOfType(int position, int type) {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null) {
        com.evlevik.djremix.telolet.AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null) {
          if (item.getType().isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasPhoneService()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Sends LOAD to the manager with the playlist file name and the maximum age in milliseconds; the
   * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.LOAD", null, this, Audio114717_PlaylistManager.class);
    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114717_playlist.json");
    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Creates the TrackListAdapter on first use, or later swaps in the current playlist, then
   * restores the row and pixel offset written by savePlaybackState. Does nothing when lv is null.
   */
  private void refreshListView(ListView lv) {
    if (lv != null) {
      if (getListAdapter() == null) {
        setListAdapter(new TrackListAdapter(this, this.playlist, R.layout.audio_list_row_audio114717));
      }
      else
      {
        if (getListAdapter() != null) {
          ((TrackListAdapter)getListAdapter()).setPlaylist(this.playlist);
        }
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        int index = settings.getInt("listIndex", 0);
        int top = settings.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
      if ((this.needsListRefresh) && (this.playlist != null) && (this.audioService != null)) {
        boolean plUsedForService = this.playlist.matches(this.audioService.getPlaylist());
        // Autoplay example: if the service is on its first start, track 0 plays; if it is stopped
        // on a different playlist, track 0 plays; if it is stopped on this same playlist, nothing
        // starts.
        if ((this.audioService.isFirstStart()) || ((this.audioService.isStopped()) && (!plUsedForService)))
        {
          playTrack(0);
        }
        this.needsListRefresh = false;
      }
    }
  }

  static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  static void refreshListViewOf(Audio114717 activity, ListView lv)
  {
    activity.refreshListView(lv);
  }

  // Fills the track info fields from a stream item and its server metadata.
  static void fillTrackInfo(Audio114717 activity, com.evlevik.djremix.telolet.AudioItem item, LoadResult result)
  {
    // result is compared by reference with LoadResult.empty(), so only that shared empty instance
    // or null takes the else branch. Example: item title Radio and song title Hit give Radio, two
    // line separators, then Hit; a non-zero status selects the online string.
    if ((result != null) && (result != LoadResult.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        activity.trackInfoTitle = item.getTitle();
      }
      activity.trackInfoShoutcast = new StringBuilder()
        .append(result.getStatus() != 0
          ? activity.getString(R.string.metadata_status_online)
          : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
        .append(activity.getString(R.string.metadata_current_listeners,
          new Object[] { Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()) })).append(lineSeparator)
        .append(activity.getString(R.string.metadata_peak_listeners,
          new Object[] { Integer.valueOf(result.getPeakListeners()) })).append(lineSeparator)
        .append(activity.getString(R.string.metadata_max_listeners,
          new Object[] { Integer.valueOf(result.getMaxListeners()) })).append(lineSeparator)
        .append(activity.getString(R.string.metadata_bitrate,
          new Object[] { Integer.valueOf(result.getBitrate()) })).toString();
    } else {
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared, so dialog 2 hides those sections for stream info.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.getDescription();
  }

  /**
   * Ends the fetch state before posting, so a later dialog 3 cancel finds no task and
   * onSaveInstanceState stores no pending item.
   */
  private void showTrackInfo(final com.evlevik.djremix.telolet.AudioItem item, LoadResult result)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;

    if (this.handler != null)
      this.handler.post(new PlayTrackRunnable(this, item, result));
  }

  private void updateShuffleIndicator(PlaylistMode playlistMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
      switch (playlistMode)
      {
      // Any mode other than SHUFFLE shows the off image.
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      }
  }

  /**
   * Sets the mode on the screen's playlist and on the service's playlist, shuffling each when the
   * mode is SHUFFLE. The service playlist is shuffled only when it is a different instance from
   * the screen's, so a shared instance is shuffled once. The mode is stored under PLAYLIST_MODE,
   * where getPlaylistMode reads it; an empty toast text shows nothing.
   */
  private void setPlaylistMode(PlaylistMode mode, String toastText)
  {
    if (this.playlist != null) {
      this.playlist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);
      if ((mode == PlaylistMode.SHUFFLE) && (
        ((this.playlist == null) || (!servicePlaylist.isSameInstance(this.playlist)))))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences settings = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  private void updateRepeatIndicator(RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
      switch (repeatMode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
      }
  }

  /**
   * Applies the mode to the service and to the screen's playlist, updates the indicator and stores
   * it under REPEAT_MODE for getRepeatMode; commit writes synchronously.
   */
  private void setRepeatMode(RepeatMode mode, String toastText)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.setRepeatMode(mode);
    }
    updateRepeatIndicator(mode);

    SharedPreferences settings = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * The pause button is shown only when playerStarted is true and the service plays this screen's
   * playlist; otherwise the play button is shown. Both buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean playerStarted)
  {
    boolean playingPlaylist = (playerStarted) && (isPlayingPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playingPlaylist)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (playingPlaylist)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the constant true; the calls in this class and its receivers ignore the value.
   */
  static boolean debugPlayback()
  {
    return true;
  }

  /**
   * True only when the cache service is connected, the URI is non-empty and a file exists at the
   * path the cache service gives for it.
   */
  static boolean isCached(Audio114717 activity, String uri)
  {
    return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
      && (new File(activity.audioCacheService.getFilePath(uri)).exists());
  }

  /**
   * True when html is non-null and differs from lastBad7Html; null gives false. Dialog 3 fetches
   * stream metadata only when this is true.
   */
  private boolean isNewBad7Html(String html)
  {
    boolean result = false;

    if ((html != null) && (!html.equals(this.lastBad7Html))) {
      result = true;
    }

    return result;
  }

  /**
   * The playlist index is set before the item is read, so the service receives the playlist
   * already pointing at trackIndex. The item comes from the list adapter, so the adapter must
   * exist. Auto-resume is turned off and the play action carries TRACK_INDEX.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    com.evlevik.djremix.telolet.AudioItem item = (com.evlevik.djremix.telolet.AudioItem)getListAdapter().getItem(trackIndex);
    if ((item != null) && 
      (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.onPlaylistChanged();
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Cleared so setTrackTitle looks the view up again and updateSeekBar refills the title from
      // the service's now-playing text.
      this.trackTitleView = null;
      // Binds with BIND_AUTO_CREATE when not yet bound. Otherwise the seek bar is
      // refreshed right away.
      if (!this.isBound) {
        this.isBinding = true;
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  static void postTrackInfo(Audio114717 activity, com.evlevik.djremix.telolet.AudioItem item, LoadResult result)
  {
    activity.showTrackInfo(item, result);
  }

  // Hands the freshly loaded playlist to the service, keeping its current track when possible.
  static void fixServicePlaylist(Audio114717 activity, Playlist newPlaylist)
  {
    if ((activity.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The receivers assign activity.playlist to newPlaylist before calling, so there this test
        // compares the service's playlist with the new one. When it differs and does not match
        // newPlaylist, the method returns without any hand-over.
        if (!servicePlaylist.isEqualTo(activity.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          // The service's index is kept while it still points at the service's current item.
          // Otherwise the current item is looked up in newPlaylist, first as an item and then by
          // URI. Example: index 3 holds another item, the current item is found at 5, so
          // newPlaylist gets index 5; a miss gives -1, which isValidIndex rejects.
          if ((currentTrack == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem()))) {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOf(currentItem.getUri());
              }
            } else {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // Copies the service's player state so the new playlist reports playing or paused
        // correctly; skipped when the service has no playlist yet.
        newPlaylist.setPlayerState(activity.audioService.getState());
      }
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.onPlaylistChanged();
    }
  }

  static void updatePlayPauseButtonsOf(Audio114717 activity, boolean playerStarted)
  {
    activity.updatePlayPauseButtons(playerStarted);
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
   * StatusText and compared with no_track by the receivers.
   */
  String statusText;

  /**
   * Returns the constant false; callers here ignore it.
   */
  static boolean debugPosition()
  {
    return false;
  }

  static boolean isNewBad7HtmlOf(Audio114717 activity, String html)
  {
    return activity.isNewBad7Html(html);
  }

  static boolean debugNowPlaying()
  {
    return true;
  }

  /**
   * Resets the stored dialog scroll offset and returns the new value 0.
   */
  static int resetTrackInfoScrollY(Audio114717 activity)
  {
    activity.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Returns the constant false; callers here ignore it.
   */
  static boolean debugCache()
  {
    return false;
  }

  /**
   * Drops the pending track info item and returns null.
   */
  static AudioItem clearPendingTrackInfoItem(Audio114717 activity)
  {
    activity.pendingTrackInfoItem = null;
    return null;
  }

  /**
   * Builds an empty playlist with the fixed path, the saved modes and this class as owner, and
   * places it in the manager's static slot. It then sends EXPAND with the resource ids of the
   * file, title, description and type arrays, the file name and SAVE_AFTER_EXPANDING. The playlist
   * receiver later reads the result from the same slot. When the builder returns null, a toast is
   * shown and the list is redrawn with the current playlist.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114717_PlaylistManager.class);
    Playlist newPlaylist = new PlaylistBuilder(this).setPath("Audio114717/playlist_567736_495624_114717").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();

    if (newPlaylist != null) {
      Audio114717_PlaylistManager.setPlaylist(newPlaylist);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114717_track_files);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114717_track_titles);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114717_track_descriptions);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114717_track_types);

      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114717_playlist.json");
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

      refreshListView(getListView());
    }
  }

  private TextView trackTitleView;
  /**
   * Records the text, shows it if the track_title view exists, and rebuilds the options menu.
   */
  final void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
    // The menu is made anew, so that the share action's intent follows the now-playing text.
    supportInvalidateOptionsMenu();
  }

  /**
   * Drops the task reference without cancelling it and returns null.
   */
  static TrackInfoTask clearTrackInfoTask(Audio114717 activity)
  {
    activity.trackInfoTask = null;
    return null;
  }

  boolean cacheServiceBound;
  AudioCacheService audioCacheService;
  private ServiceConnection cacheServiceConnection = new CacheConnection(this);

  /**
   * Checked for null before each use in this class and set to null in onDestroy; bound through
   * audioServiceConnection.
   */
  AudioService audioService;
  private ServiceConnection audioServiceConnection = new PlayerConnection(this);

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private Audio114717$AudioServiceReceiver audioServiceReceiver;
  SeekBar seekBar;
  TextView currentTimeView;
  private TextView totalTimeView;
  final void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private ImageView backgroundImage;
  /**
   * Stopped by cancelAutoHide and started by startAutoHide; it runs a BlinkRunnable bound to this
   * screen.
   */
  AutoHideController autoHideController = new AutoHideController(new BlinkRunnable(this));
  boolean blinkVisible;
  private Audio114717$SetRingtoneReceiver setRingtoneReceiver;
  /**
   * -1 means unset; onCreate then takes the default theme id from ShareHelper.
   */
  int themeId = -1;
  /**
   * Read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast is reused by showToast, so repeated messages replace its text.
   */
  private Toast toast = null;
  /**
   * Removes the spinner and clears progressPending, so onCreateOptionsMenu does not show it again.
   * Called when expansion ends or fails and in onStop.
   */
  final void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }

    this.progressPending = false;
  }

  /**
   * progressPending means a spinner is still owed. When the refresh item does not exist yet, the
   * flag is set so onCreateOptionsMenu shows the spinner later. Once the spinner is shown, the
   * flag is cleared.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.progressPending = false;
    } else {
      this.progressPending = true;
    }
  }

  /**
   * Maps 1 to the ringtone string, 2 to the notification sound string and 4 to the alarm sound
   * string; any other value, such as 3, throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    String typeName;
    switch (type)
    {
    case 1:
      typeName = getString(R.string.ringtone);
      break;
    case 2:
      typeName = getString(R.string.notification_sound);
      break;
    case 4:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Returns true when no TelephonyManager is available, or when the device reports a phone type
   * other than PHONE_TYPE_NONE.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stops auto-hide and forces the time label visible. Both steps are skipped while
   * currentTimeView is null, which holds until setCurrentTime has found the view.
   */
  static void cancelAutoHide(Audio114717 activity)
  {
    if ((activity.autoHideController != null) && (activity.currentTimeView != null)) {
      activity.autoHideController.stop();
      activity.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * isBinding is set before bindService, so onStart does not bind twice; onStop unbinds when
   * either flag is set and clears both.
   */
  boolean isBound = false;
  private boolean isBinding = false;
  /**
   * These flags are private and only read in this class, so each stays true and gates its menu
   * entry and action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  boolean dataLoaded = false;
  /**
   * Created on the thread that builds the activity; track info runnables are posted to it.
   */
  private final Handler handler = new Handler();
  /**
   * Posted by updateSeekBar 1000 ms later while the service is playing.
   */
  Runnable refreshRunnable = new ProgressUpdater(this);
  private static boolean sEnabled = true;
  private int displayRotation = -1;
  AudioCacheStore cacheStore;

  /**
   * Text priority: when the service is prepared, listening_to with its now-playing text (skipped
   * if that is no_track) plus the current item's shareable URI. Otherwise, buildListeningText of
   * the playlist's current item. As a fallback, listening_to with the theme's share title.
   * Example: a prepared service whose text is no_track and whose item has a shareable URI gives
   * just that URI.
   */
  private Intent buildShareIntent()
  {
    String shareText = "";
    if ((this.audioService != null) && (this.audioService.isPrepared()))
    {
      String itemText = this.audioService.getNowPlayingText();
      if ((itemText != null) && (itemText.length() > 0) && (!itemText.equals(getString(R.string.no_track))))
      {
        shareText = getString(R.string.listening_to, new Object[] { itemText });
      }
      com.evlevik.djremix.telolet.AudioItem currentAudioItem = this.audioService.getCurrentItem();
      if ((currentAudioItem != null) && (currentAudioItem.hasShareableUri()))
      {
        if (shareText.length() > 0) {
          shareText = shareText + " ";
        }
        shareText = shareText + currentAudioItem.getUri();
      }
    }
    else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
      shareText = buildListeningText(this.playlist.getCurrentItem());
    }

    if (shareText.length() == 0) {
      shareText = getString(R.string.listening_to, new Object[] { ShareHelper.getShareTitle(this, this.themeId) });
    }

    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", shareText);
    return intent;
  }

  /**
   * Looks up the seek bar if needed, sets progress 0 and shows 0:00.
   */
  static void resetSeekBar(Audio114717 activity)
  {
    if (activity.seekBar == null) {
      activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
    }
    if (activity.seekBar != null) {
      activity.seekBar.setProgress(0);
    }
    activity.setCurrentTime("0:00");
  }

  /**
   * Puts the screen's playlist in the manager's static slot, then sends SAVE with the file name;
   * the PLAYLIST_SAVED reply is ignored by the receiver.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.SAVE", null, this, Audio114717_PlaylistManager.class);

    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114717_playlist.json");

    Audio114717_PlaylistManager.setPlaylist(this.playlist);

    startService(intent);
  }

  static void startAutoHide(Audio114717 activity)
  {
    if (activity.autoHideController != null) {
      activity.autoHideController.start();
    }
  }

  /**
   * Both indicators take their modes from preferences, not from the playlist.
   */
  static void updateIndicators(Audio114717 activity)
  {
    activity.updateShuffleIndicator(activity.getPlaylistMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  /**
   * Starts the track at index 0.
   */
  static void playFirstTrack(Audio114717 activity)
  {
    activity.playTrack(0);
  }

  /**
   * Clears needsListRefresh and returns false.
   */
  static boolean clearNeedsListRefresh(Audio114717 activity)
  {
    activity.needsListRefresh = false;
    return false;
  }

  /**
   * Drops the cache store reference and returns null.
   */
  static AudioCacheStore clearCacheStore(Audio114717 activity)
  {
    activity.cacheStore = null;
    return null;
  }

  /**
   * Stores the first visible row and its top pixel offset, which refreshListView restores with
   * setSelectionFromTop. Example: row 12 scrolled 30 px up gives listIndex 12 and listTop -30; an
   * empty list gives top 0. The player state and current index are saved too when a playlist
   * exists.
   */
  private void savePlaybackState()
  {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top;
    if (v == null)
      top = 0;
    else {
      top = v.getTop();
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.getPlayerState().name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * The seek bar is looked up on every call because onStop clears the field. It is enabled only
   * while the service plays this playlist. Max, position and total time are filled only once the
   * service is prepared; a position or duration of -1 shows 0:00.
   */
  final void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);

        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Schedules refreshRunnable once, 1000 ms later, only while the service is playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.refreshRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // A new listener is attached on every call; the buttons then follow whether the service is
        // playing.
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * False while unbound, without a playlist, or when the service plays a different playlist.
   */
  final boolean isPlayingPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  private void showToast(String s)
  {
    if ((s != null) && (s.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null){
        this.toast.setText(s);
        this.toast.show();
      }
    }
  }

  /**
   * Reads REPEAT_MODE, which defaults to OFF when the key is absent; valueOf throws on a stored
   * name that is no RepeatMode. The fallback to the playlist, the service and then OFF is reached
   * only when the preferences object is null.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode repeatMode = null;

    SharedPreferences settings = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (repeatMode == null) if (this.playlist != null)
        repeatMode = this.playlist.getRepeatMode();
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and last fallback.
   */
  final PlaylistMode getPlaylistMode() {
    PlaylistMode playlistMode = null;

    SharedPreferences settings = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    if (playlistMode == null) if (this.playlist != null)
        playlistMode = this.playlist.getPlaylistMode();
      else if (this.audioService != null)
        playlistMode = this.audioService.getPlaylistMode();
      else
        playlistMode = PlaylistMode.SEQUENTIAL;
    return playlistMode;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    SherlockActivityLifecycleListener.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Play pushes the screen's playlist to the service and starts the play action at the current
   * index, or 0 without a playlist. Prev and next go through the service only while it plays this
   * playlist (which also ensures audioService is non-null). Otherwise they only move the screen
   * playlist's index and redraw the rows. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, back
   * to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.onPlaylistChanged();
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.next(TrackChangeReason.MANUAL);
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * The item id is the adapter position set in onCreateContextMenu; adding playlistOffset gives
   * the playlist index. Groups: 1 ringtone, 2 notification, 3 alarm (type 4), 4 share, 6 track
   * info, 11 and 12 download with and without autoplay, 13 cancel download, 14 and 15 play, 16
   * pause, 17 stop, 18 restart, 19 delete cached file. onCreateContextMenu here adds only groups
   * 1, 2, 3, 4 and 6.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1) {
      int position = this.playlistOffset + itemId;
      switch (item.getGroupId())
      {
      case 1:
        if (this.ringtoneEnabled) {
          setRingtoneOfType(position, 1);
        }
        break;
      case 2:
        if (this.notificationEnabled) {
          setRingtoneOfType(position, 2);
        }
        break;
      case 3:
        if (this.alarmEnabled) {
          setRingtoneOfType(position, 4);
        }
        break;
      case 4:
        if (this.shareEnabled) {
          Intent intent;
          if (this.playlist != null) {
            AudioItem selected = this.playlist.getItem(position);
            if (selected != null) {
              String listeningText = buildListeningText(selected);
              String shareText = listeningText.length() == 0
                ? getString(R.string.listening_to, new Object[] { ShareHelper.getShareTitle(this, this.themeId) })
                : listeningText;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(position);
          if (selected != null) {
            selected.getType().isLiveStream();
            // Must be set before showDialog, because onPrepareDialog for dialog 3 starts the fetch
            // from this field.
            this.pendingTrackInfoItem = selected;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(position);
          if ((selected != null) && (selected.isCacheable()) && (!selected.getType().isLiveStream())) {
            // With the cache service connected, the download is requested directly and the break
            // leaves the switch; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
            // true.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(selected.getUri(), false, true);
              break;
            }
            Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", selected.getUri());
            intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
            startService(intent);
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(position);
          if ((selected != null) && (selected.isCacheable()) && (!selected.getType().isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(selected.getUri(), false, false);
              break;
            }
            Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", selected.getUri());
            intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem selected = this.playlist.getItem(position);
          if (selected != null) {
            this.audioCacheService.cancelDownload(selected.getUri());
          }
        }
        break;
      case 14:
        playTrack(position);
        break;
      case 15:
        playTrack(position);
        break;
      case 16:
        // Pause and stop act only when the position is the service's current track of this
        // playlist.
        if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.audioService.onPlaylistChanged();
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.audioService.onPlaylistChanged();
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        // The stored progress of the entry is reset to 0 through the cache service; when it is the
        // current track, the player also seeks to 0. The rows are redrawn only if something
        // changed.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
            this.audioService.onPlaylistChanged();
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getEntry(position), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getEntry(position), 0);
            changed = true;
          } else {
            changed = false;
          }
          if (changed) {
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(position);
          if (selected != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(selected.getUri());
              break;
            }
            Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", selected.getUri());
            startService(intent);
          }
        }
        break;
      default:
        // Unknown groups go to the superclass, which decides handled.
        return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    // The controls stub is inflated into the music_controls layout; if inflation yields nothing,
    // the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id defined in the inflated layout, so lookups such as
      // R.id.track_title still find the controls.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView titleView = (TextView)controls.findViewById(R.id.track_title);
        if (titleView != null) {
          // If ColorParser rejects the value, the title keeps its layout color.
          try {
            titleView.setTextColor(ColorParser.parse("#bebebe"));
          } catch (IllegalArgumentException e) {
          }
        }
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleBox != null) {
      shuffleBox.setOnClickListener(this);
    }
    View repeatBox = findViewById(R.id.indicator_repeat_box);
    if (repeatBox != null) {
      repeatBox.setOnClickListener(this);
    }
    if (this.themeId == -1) {
      this.themeId = ShareHelper.getDefaultThemeId(this);
    }
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      ShareHelper.setHomeButton(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
      ShareHelper.applyTheme(this, supportActionBar, this.themeId);
    }
    ListView listView = getListView();
    registerForContextMenu(listView);
    this.backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (this.backgroundImage != null) {
      BackgroundImageLoader.load(this.backgroundImage, getResources(), R.drawable.audio114717_background_image);
    }
    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      frosting.setBackgroundColor(0x7F333333);
    }
    boolean busyWithTrackInfo;
    // busyWithTrackInfo is true when a fetch was pending or dialog 2 was showing; it sets the
    // playlist load age to 0 below.
    if (savedInstanceState != null) {
      boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      busyWithTrackInfo = this.pendingTrackInfoItem != null ? true : showing;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Restores the title view text, not just the field.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      busyWithTrackInfo = false;
    }
    this.needsListRefresh = false;
    // When the manager is idle, an expandable playlist is loaded with a max age of 86400000 ms (24
    // × 60 × 60 × 1000), or 0 while track info is busy. A non-expandable playlist is built at once
    // from the resource arrays and shown.
    if (!Audio114717_PlaylistManager.isWorking(this)) {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio114717_track_types, R.array.Audio114717_track_files);
      if (this.playlistIsExpandable) {
        this.needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !busyWithTrackInfo ? 86400000L : 0L);
      } else {
        this.playlist = new PlaylistBuilder(this).setPath("Audio114717/playlist_567736_495624_114717")
          .setTracks(this, R.array.Audio114717_track_files, R.array.Audio114717_track_titles,
            R.array.Audio114717_track_descriptions, R.array.Audio114717_track_types)
          .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
          .setOwnerClass(getClass().getName()).build();
        refreshListView(listView);
      }
    } else {
      // While the manager works, its pending broadcast will supply the playlist; only a fresh
      // start recomputes expandability, and the spinner is shown if it is expanding.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio114717_track_types, R.array.Audio114717_track_files);
      }
      if (Audio114717_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    SherlockActivityLifecycleListener.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
    ActivityInitializer.initialize(this);
    Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    // Uses the adapter position as the item id, and onContextItemSelected adds playlistOffset
    // again. The track info entry is added only for a non-null item, and nothing is added for an
    // invalid index.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    int position = info.position + this.playlistOffset;
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasPhoneService, the same check setRingtoneOfType makes.
      if ((this.ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onListItemClick(ListView lv, View v, int position, long id)
  {
    // Negative adjusted positions are ignored; the superclass is called either way.
    int adjustedPosition = position + this.playlistOffset;
    if (adjustedPosition >= 0)
    {
      playTrack(adjustedPosition);
    }
    super.onListItemClick(lv, v, position, id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled) {
      // The share intent is built now from the current title, which is why setTrackTitle rebuilds
      // the menu.
      com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");

          shareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // The refresh item is kept only when needRefreshAction is set; a spinner requested before the
    // menu existed is shown now. Otherwise the item is removed and refreshMenuItem cleared.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any running track info task and drops the background image drawables.
    SherlockActivityLifecycleListener.onDestroy(this);
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null) {
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      handled = true;
      break;
    case R.id.share:
      startActivity(buildShareIntent());
      handled = true;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Unhandled items go first to ShareHelper and then to the superclass.
    return handled || ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    SherlockActivityLifecycleListener.onPause(this);
    super.onPause();
    // Saves the list position and player state each time the screen leaves the foreground.
    savePlaybackState();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled only while showingTrackInfo is set and trackInfoView has been inflated by
    // onCreateDialog. Each section either shows its heading, line and text, or hides all three.
    if (id == 2) {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }

      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
        {
          textView.setText(this.trackInfoTitle);
        }
        else {
          textView.setText(getString(R.string.track_has_no_title));
        }
      }

      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View verticalLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView newTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.VISIBLE);
        if (newTextView != null) {
          newTextView.setText(this.trackInfoArtist);
          newTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.GONE);
        if (newTextView != null) {
          newTextView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.album_heading);
      verticalLine = this.trackInfoView.findViewById(R.id.album_line);
      newTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.VISIBLE);
        if (newTextView != null) {
          newTextView.setText(this.trackInfoAlbum);
          newTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.GONE);
        if (newTextView != null) {
          newTextView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.year_heading);
      verticalLine = this.trackInfoView.findViewById(R.id.year_line);
      newTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.VISIBLE);
        if (newTextView != null) {
          newTextView.setText(this.trackInfoYear);
          newTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.GONE);
        if (newTextView != null) {
          newTextView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      verticalLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      newTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.VISIBLE);
        if (newTextView != null) {
          newTextView.setText(this.trackInfoShoutcast);
          newTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.GONE);
        if (newTextView != null) {
          newTextView.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(R.id.description_heading);
      verticalLine = this.trackInfoView.findViewById(R.id.description_line);
      newTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.VISIBLE);
        if (newTextView != null) {
          newTextView.setText(this.trackInfoDescription);
          newTextView.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          // Posted so the scroll runs after the new text is laid out, restoring the saved offset.
          if (scrollView != null)
            scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, Audio114717.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (verticalLine != null)
          verticalLine.setVisibility(View.GONE);
        if (newTextView != null)
          newTextView.setVisibility(View.GONE);
      }
    }
    else if (id == 3)
    {
      final com.evlevik.djremix.telolet.AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // For a stream, metadata is fetched only when isNewBad7Html accepts its URI; otherwise
        // info is shown at once with the empty result.
        if (item.getType().isLiveStream()) {
          if (isNewBad7Html(item.getUri())) {
            pendingTrackInfoItem = item;
            DownloadListener taskListener = new DownloadListener(this, item);
            MetadataFetchTask mdFetchTask = new MetadataFetchTask(taskListener);
            this.trackInfoTask = mdFetchTask;
            mdFetchTask.execute(new String[] { item.getUri() });
          }
          else {
            showTrackInfo(item, LoadResult.empty());
          }
        }
        else {
          pendingTrackInfoItem = item;

          MetadataCallback taskListener = new MetadataCallback(this, item);
          if (item.isAsset())
          {
            MetadataTask mdTask = new MetadataTask(taskListener);
            this.trackInfoTask = mdTask;
            try {
              String filename = item.getUri();
              // With no playlist yet (a screen recreated while its manager loads) the
              // fallback runs.
              if (this.playlist == null)
                throw new IOException("The playlist is not loaded yet");
              // Example: folder music and URI a.mp3 give the asset path music/a.mp3; a null or
              // empty folder uses a.mp3 alone.
              String folder = this.playlist.getFolder();
              String path;
              if ((folder != null) && (!"".equals(folder)))
                path = folder + "/" + filename;
              else {
                path = filename;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              mdTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and the dialog with
              // the item's own title and description is posted to the handler.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;

              if (this.handler != null)
                this.handler.post(new ShowTrackInfoRunnable(this, item));
            }
          }
          else {
            // Items that are not assets are read through RemoteInfoTask from their URI.
            RemoteInfoTask task = new RemoteInfoTask(taskListener);
            this.trackInfoTask = task;
            task.execute(new String[] { item.getUri() });
          }
        }
      }
      else if (this.handler != null)
        this.handler.post(new ShowErrorRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the modes stored in preferences.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
        case OFF:
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          checkedId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return, an EXPANDED playlist is expanded again and a SAVED one is loaded with a 24 h max
    // age; other statuses, or a playlist that is not expandable, do nothing.
    if (this.playlistIsExpandable) {
      SherlockActivityLifecycleListener.onRestart();
      PlaylistStatus status = Audio114717_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    // Applied to the list in onResume and then cleared.
    this.listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (this.listState != null) {
      getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }
    SherlockActivityLifecycleListener.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Flag set here and cleared in onPause.
    this.retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 0:
      dialog = AboutDialogFactory.create(this);
      break;
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          Audio114717.this.showingTrackInfo = false;
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            Audio114717.this.showingTrackInfo = false;
          }
        })
        .create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          if (Audio114717.this.trackInfoTask != null) {
            Audio114717.this.trackInfoTask.cancel(true);
            Audio114717.this.trackInfoTask = null;
          }
          Audio114717.this.pendingTrackInfoItem = null;
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The list state is also kept in the field, which onResume reapplies.
    this.listState = getListView().onSaveInstanceState();

    outState.putParcelable("listState", this.listState);

    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBad7Html);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The live scroll offset is read only while dialog 2 is showing; otherwise no offset is
    // written.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);

    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    SherlockActivityLifecycleListener.onStart(this);
    ShareHelper.refreshActionBar(getSupportActionBar(), this.themeId);
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0 unless already bound or binding. Receivers are
    // registered only when their field is null, matching onStop, which unregisters them and clears
    // the fields. updateSeekBar runs last.
    if ((!this.isBound) && (!this.isBinding)) {
      this.isBinding = true;
      Intent intent = new Intent("com.evlevik.djremix.telolet.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
      filter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
      filter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
      filter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Audio114717$AudioServiceReceiver(this);
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Audio114717$SetRingtoneReceiver(this);
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Audio114717$PlaylistManagerReceiver(this);
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving.
    if ((this.playlistIsExpandable) && (!Audio114717_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.backgroundTask != null) {
      this.backgroundTask.cancel(true);
      this.backgroundTask = null;
    }
    // Unbinds even while binding is still in progress, then clears both flags.
    if ((this.isBound) || (this.isBinding)) {
      unbindService(this.audioServiceConnection);
      this.isBound = false;
      this.isBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cleared so the views are looked up again after the next start; the refresh spinner is hidden
    // as well.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
    SherlockActivityLifecycleListener.onStop(this);
  }
}
