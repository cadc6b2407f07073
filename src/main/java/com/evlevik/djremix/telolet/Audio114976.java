/*
 * Drives a track-list screen that shows a playlist of bundled audio, controls playback through
 * AudioService, and offers per-track actions such as setting a ringtone, sharing and viewing track
 * info. The playlist is either built straight from resource arrays in onCreate or requested from
 * Audio114976_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver; each new playlist is then merged with the one the service holds.
 * Playback commands go out as startService intents built from the service's action strings. The
 * service's state, position and title come back as broadcasts to AudioServiceReceiver, which acts
 * only while the service plays this screen's playlist. The shared fields playlist and audioService
 * may each be null, so most paths check them first. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them; shuffle and repeat choices
 * persist in a shared preferences file.
 */
package com.evlevik.djremix.telolet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * The activity is itself the click listener that onCreate attaches to the play, pause, previous,
 * next, shuffle and repeat controls, so onClick tells them apart by view id.
 */
public class Audio114976 extends SherlockListActivity implements
    View.OnClickListener {

  // Context menu groups
  private static final int RINGTONE = 1;
  /**
   * Each context menu entry carries the list row as its item id, so these group ids are the only
   * thing that tells actions apart in onContextItemSelected and must stay distinct from each
   * other.
   */
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO = 6;
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY = 14;
  private static final int RESUME = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int RESET_BOOKMARK = 18;
  private static final int DELETE = 19;

  // Dialogs
  private static final int DIALOG_ABOUT = 0;
  /**
   * Ids passed to showDialog and matched again in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * -1 means no theme chosen yet; onCreate replaces it with ShareHelper's default before the
   * action bar is themed.
   */
  int themeId = -1;
  /**
   * Stays null until onCreate builds it or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
   * supplies it, which is why almost every use is null-checked.
   */
  Playlist playlist;

  /**
   * Static, so one helper is shared by every instance of this screen.
   */
  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

  // Activity state and lifecycle
  private final Handler uiHandler = new Handler();

  /**
   * Added to adapter positions to turn list rows into playlist indices in the click and
   * context-menu handlers.
   */
  private int listOffset;
  /**
   * Vertical scroll of the track info dialog, captured in onSaveInstanceState and read back in
   * onCreate so a recreated dialog can return to the same spot.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by fillTrackInfo, rendered section by section in
   * onPrepareDialog and carried through the saved-state bundle so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The same connection object is used for every bindService call and for the unbindService call
   * in onStop; Android matches the unbind to the bind by this instance.
   */
  private ServiceConnection serviceConnection = new PlayerServiceConnection3(this);
  private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);
  /**
   * When true, the next updateListAdapter call with both a playlist and a service may start track
   * 0; it is then cleared so this happens at most once per set.
   */
  boolean needsSync;
  /**
   * True when the track arrays need expanding by the playlist manager; it decides whether loads,
   * refreshes and saves go through that service.
   */
  private boolean playlistExpandable;
  /**
   * Restored from the bundle and saved again there; onCreate uses it to pass a zero maximum age
   * when loading the saved playlist.
   */
  boolean showingTrackInfo;
  /**
   * Started while playback is paused and stopped in every other state, at which point the
   * current-time view is made visible again.
   */
  AutoHideController progressTicker = new AutoHideController(new BlinkRunnable3(this));
  /**
   * Posted on the seek bar one second after refreshSeekBar finds the service playing.
   */
  Runnable seekBarUpdater = new ProgressUpdater2(this);
  
  /**
   * Rotation of the default display recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
   * stopped player should blank the title, and restored from the bundle.
   */
  String statusText;
  /**
   * List scroll state saved in onSaveInstanceState, picked up in onRestoreInstanceState and
   * applied once in onResume, after which it is cleared.
   */
  private Parcelable listState;
  /**
   * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
   * this is false.
   */
  private boolean needRefreshAction;
  /**
   * Remembers that the refresh spinner was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Set while the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingConfig;

  // Components in the main view
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  /**
   * Besides caching the view, null acts as a signal: playTrackAt and onStop clear it so the next
   * refreshSeekBar re-reads the now-playing text from the service.
   */
  private TextView trackTitleView;
  TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * Looked up again on every refreshSeekBar call and cleared in onStop, so it is only trusted
   * between onStart and onStop.
   */
  SeekBar seekBar;
  private ImageView backgroundImage;
  
  // Audio player
  AudioCacheService audioCacheService;
  /**
   * Null until the service connection supplies it and cleared in onDestroy; commands are skipped
   * or fall back to local playlist changes while it is null.
   */
  AudioService audioService;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Together with bindRequested this prevents a second bind in onStart and tells onStop that an
   * unbind is owed.
   */
  boolean serviceBound = false;
  boolean cacheServiceBound;
  /**
   * Set as soon as bindService is called, before the connection is reported, so onStart does not
   * bind twice while the first request is still pending.
   */
  private boolean bindRequested = false;
  
  // Set ringtone state and lifecycle
  boolean blinkVisible = false;
  private static boolean sAllowRingtoneSet = true;

  // Options menu
  private MenuItem refreshItem;

  // Toast
  private Toast toast = null;

  // Receivers for intent messages from other components
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
   * both methods keep registration and unregistration paired.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask4 pendingCacheTask;
  AudioCacheStore cacheStore;

  // Audio capabilities
  private boolean ringtoneEnabled = true;
  /**
   * These capability flags gate the context menu twice: onCreateContextMenu only adds entries for
   * enabled actions and onContextItemSelected checks the same flag again before acting.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of wiring up its action
   * provider.
   */
  private boolean showShareMenu = true;

  // Track info task
  TrackInfoTask pendingLoadTask;
  /**
   * Item whose info is being fetched; it is saved in the bundle, and a non-null value after
   * recreation tells onCreate a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * Page URI that yielded no usable info, consulted by isNewHtml so the same page is not fetched
   * again; volatile so a write from any thread is seen by the UI thread that reads it.
   */
  volatile String lastBadHtml;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The lifecycle listener is told first because the superclass call may finish the activity.
    SherlockActivityLifecycleListener.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Builds the share line for one item. With title "Song", album "A", no artist and
   * getArtistDetail() "1999", the inner text is "Song (A, 1999)"; with only the artist it would be
   * "Song (Artist)". A shareable URI is then appended after a space. With an empty title only the
   * URI is used, and a null item leaves the inner text empty.
   */
  private String buildListeningText(AudioItem audioItem) {
    String audioInfo = "";
    if (audioItem != null) {
      audioInfo = audioItem.getTitle();
      if (audioInfo != null && audioInfo.length() > 0) {
        String album = audioItem.getAlbum();
        String artist = audioItem.getArtist();
        String year = audioItem.getArtistDetail();

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          audioInfo += " (";
          if (hasAlbum) {
            audioInfo += album;
            if (hasArtist) {
              audioInfo += ", " + artist;
            }
            if (hasYear) {
              audioInfo += ", " + year;
            }
          } else if (hasArtist) {
            audioInfo += artist;
            if (hasYear) {
              audioInfo += ", " + year;
            }
          } else if (hasYear) {
            audioInfo += year;
          }
          audioInfo += ")";
        }
        // Only items that report a shareable URI have it added, so local or bundled tracks stay as
        // plain text.
        if (audioItem.hasShareableUri()) {
          if (audioInfo.length() > 0) {
            audioInfo += " ";
          }
          audioInfo += audioItem.getUri();
        }
      } else {
        // With no title, the URI stands in as the whole description, whether or not it is
        // shareable.
        String uri = audioItem.getUri();
        if (uri != null && uri.length() > 0) {
          audioInfo = audioItem.getUri();
        } else {
          audioInfo = "";
        }
      }
    }
    // The text is always wrapped in the listening_to format, so even an empty description returns
    // a non-empty string.
    audioInfo = getString(R.string.listening_to, audioInfo);
    return audioInfo;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item found, not
   * a live stream, and for ringtones a telephony-capable device. Only then does SetRingtoneService
   * receive the item, playlist folder and ringtone type, and its outcome returns as a broadcast to
   * SetRingtoneReceiver. Each failed check shows its own long toast.
   */
  private void setAsSound(int position, int ringtoneSoundType) {

    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.getType().isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneSoundType)), Toast.LENGTH_LONG).show();
          } else if (!isPhone() && ringtoneSoundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The folder goes along with the item, and the ringtone type carries the
            // RingtoneManager constant chosen by the caller.
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", ringtoneSoundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // ringtoneTypeName throws for any type other than ringtone, notification or alarm, so
      // callers must pass one of those three constants.
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneSoundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist no older than the given age; the
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
   * PlaylistManagerReceiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.action.LOAD", null, this,
        Audio114976_PlaylistManager.class);
    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114976_playlist.json");
    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The adapter is created once and later only given the new playlist, so the list view keeps its
   * adapter across reloads. Afterwards the scroll position written by saveListPosition is
   * restored, defaulting to row 0 with no offset.
   */
  private void updateListAdapter(ListView view) {
    if (view != null) {
      if (getListAdapter() == null) {
        setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_audio114976));
      } else {
        TrackListAdapter listAdapter = (TrackListAdapter) getListAdapter();
        if (listAdapter != null) {
          listAdapter.setPlaylist(playlist);
        }
      }
      // getPreferences is private to this activity, so listIndex and listTop cannot clash with
      // keys in the shared AudioActivity preferences file.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        int listTop = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      if (needsSync && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Java precedence reads this as `isFirstStart() || (isStopped() && !samePlaylist)`. An idle
        // service always starts track 0, while a stopped one does so only when it holds a
        // different playlist.
        if (audioService.isFirstStart() || audioService.isStopped() && !samePlaylist) {
          playTrackAt(0);
        }
        // Cleared whether or not a track was started, so the automatic start is tried once per
        // request.
        needsSync = false;
      }
    }
  }

  // Fills the track info fields from the item and any stream metadata
  void fillTrackInfo(AudioItem audioItem, LoadResult result) {
    // An empty result is matched by identity with LoadResult.empty(). With a song title "Live
    // set", the dialog title becomes the item title, two line separators, then "Live set". The
    // stream block holds five lines: online or offline from a non-zero status, current and unique
    // listeners, peak, maximum and bitrate.
    if (result != null && result != LoadResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        trackInfoTitle = audioItem.getTitle();
      }
      trackInfoShoutcast = new StringBuilder()
          .append(result.getStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              result.getCurrentListeners(), result.getUniqueListeners())).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              result.getPeakListeners())).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              result.getMaxListeners())).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              result.getBitrate())).toString();
    } else {
      trackInfoTitle = audioItem.getTitle();
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked here, so onPrepareDialog hides those sections for
    // every track; only the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.getDescription();
  }

  /**
   * Clears the pending task and item before posting, so a new request can start right away; the
   * dialog itself is updated later on the UI thread by PlayTrackRunnable3.
   */
  void postTrackInfo(AudioItem audioItem, LoadResult result) {
    pendingLoadTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new PlayTrackRunnable3(this, audioItem, result));
    }
  }

  /**
   * Any mode other than SHUFFLE, including ones added later, falls to the off icon.
   */
  void updateShuffleIndicator(PlaylistMode shuffleMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
      }
    }
  }

  /**
   * The mode is applied both to this screen's playlist and to the service's copy. The service's
   * playlist is shuffled only when it is a different instance, since shuffling the same object
   * twice would reorder it again. The mode is stored by enum name under PLAYLIST_MODE, and a toast
   * appears only for a non-empty message, so menu selections passing null stay silent.
   */
  private void setShuffleMode(PlaylistMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.setPlaylistMode(shuffleMode);
      if (shuffleMode == PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(shuffleMode);
      if (shuffleMode == PlaylistMode.SHUFFLE
          && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Any repeat mode not listed falls back to the off icon.
   */
  void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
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
          break;
      }
    }
  }

  /**
   * Mirrors setShuffleMode: the service and the local playlist get the mode, the indicator is
   * updated and the mode name is stored under REPEAT_MODE for getRepeatMode to read back.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Pause is shown only when the player is playing and its playlist matches this screen's, so
   * playback of another screen's playlist still shows play here. Exactly one of the two buttons is
   * visible after each call.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Whether the cache service holds a downloaded file for this URI
  boolean isCached(String uri) {
    // Answers false while the cache service is unbound or the URI is empty, so callers cannot tell
    // an absent file from an unknown one.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Null URIs answer false; a URI equal to lastBadHtml also answers false, and onPrepareDialog
   * then posts an empty result instead of fetching the page again.
   */
  boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Moves the local cursor, hands the playlist to the service with auto-resume off, and sends the
   * play action with TRACK_INDEX. If the service is not bound yet the same intent is used to bind,
   * and refreshSeekBar then waits for the connection; otherwise the seek bar is refreshed at once.
   * With no service only the local cursor moves.
   */
  void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.onPlaylistChanged();
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Cleared so the next refreshSeekBar reloads the title from the service for the new track.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBar();
      }
    }
  }

  // Synchronizes a newly loaded playlist with the one held by the audio service
  private void mergeExistingPlaylist(Playlist newPlaylist) {
    // If the service already holds a playlist equal to the current one, only the player state is
    // copied. If it holds one that does not match the new playlist, the method returns and leaves
    // the service alone. Otherwise the service's index is kept when it still points at the
    // service's current item, or the item is searched for in the new playlist, first as an item
    // and then by URI.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // Returning here skips both the state copy and the setPlaylist call, so a service busy
            // with another playlist keeps it.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.getUri());
              }
            } else {
              index = -1;
            }
          }
          // A -1 from the searches is not valid, so the new playlist then keeps its own current
          // index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The state is copied in every remaining case, so list rows can show the service's playing
        // or paused state.
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.onPlaylistChanged();
    }
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; other values throw
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneSoundType) {
    String typeName;
    switch (ringtoneSoundType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneSoundType);
    }
    return typeName;
  }

  private void setTimeTotal(String time) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  final void setTimeCurrent(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Builds a playlist shell with this screen's path, modes and owner, hands it to the manager
   * through its static setter, and sends EXPAND with the resource ids of the four track arrays and
   * the JSON file name so the result is saved. The spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives. If the builder returns null, a toast is shown and the list is
   * redrawn with the existing playlist.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio114976_PlaylistManager.class);
    Playlist newPlaylist = new PlaylistBuilder(this).setPath("Audio114976/playlist_567736_495624_114976")
        .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode())
        .setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
    if (newPlaylist != null) {
      // The playlist goes through the manager's static setter rather than the intent, so it must
      // be set before startService.
      Audio114976_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio114976_track_files);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio114976_track_titles);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio114976_track_descriptions);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio114976_track_types);
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME",
          "Audio114976_playlist.json");
      intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }
  }

  /**
   * statusText records every title set here, which the Stopped handling and onSaveInstanceState
   * rely on.
   */
  final void setTrackTitle(String title) {
    this.statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
    // The menu is made anew, so that the share action's intent follows the now-playing text.
    supportInvalidateOptionsMenu();
  }

  /**
   * The stored value wins; since getString falls back to OFF's name, the playlist and service
   * fallbacks are reached only when getSharedPreferences returns null. RepeatMode.valueOf throws
   * IllegalArgumentException for a stored string that is not a constant name.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.getRepeatMode();
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the default name; PlaylistMode.valueOf
   * requires the stored string to be a constant name.
   */
  final PlaylistMode getShuffleMode() {
    PlaylistMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
        MODE_PRIVATE);
    if (sharedPreferences != null) {
      shuffleMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
          PlaylistMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.getPlaylistMode();
      } else if (audioService != null) {
        shuffleMode = audioService.getPlaylistMode();
      } else {
        shuffleMode = PlaylistMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first visible row and its pixel offset, which updateListAdapter restores with
   * setSelectionFromTop; for example, row 12 scrolled up by 30 pixels is saved as 12 and -30.
   * Player state and current track are stored alongside when a playlist exists.
   */
  private void saveListPosition() {
    int firstVisiblePosition = getListView().getFirstVisiblePosition();
    View firstChild = getListView().getChildAt(0);
    // An empty list has no child, so the offset falls back to 0.
    int top = firstChild == null ? 0 : firstChild.getTop();
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);
        editor.putInt("listTop", top);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Guards most of the UI's reactions to the service: state, position and title broadcasts are
   * applied only while this is true.
   */
  final boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Reflects service broadcasts in the controls. Every action is ignored while the service plays
   * another playlist, so two screens do not fight over the same controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    final Audio114976 owner;

    public AudioServiceReceiver(Audio114976 audioAudio114976) {
      owner = audioAudio114976;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action)) {
          // Update the controls with state changes
          String playerState = intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");
          // The STATE extra must be the name of a PlayerState constant, since valueOf throws
          // otherwise.
          switch (PlayerState.valueOf(playerState)) {
            case Preparing:
              if (audioService != null) {
                // Preparing reloads the title because the track may have just changed.
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);

              // Each state except Paused stops `progressTicker` and makes the current time
              // visible again. Paused starts it instead.
              if (progressTicker != null && timeCurrentView != null) {
                progressTicker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              break;
            case Playing:
              // refreshSeekBar reads duration and position afresh and schedules the periodic
              // updater.
              refreshSeekBar();
              updatePlayPauseButtons(true);
              if (progressTicker != null && timeCurrentView != null) {
                progressTicker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              // Note: don't clear the title
              updatePlayPauseButtons(false);
              if (progressTicker != null) {
                progressTicker.start();
              }
              break;
            case Stopped:
              // The seek bar may have been cleared in onStop, so it is looked up again before
              // being reset.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              updatePlayPauseButtons(false);
              if (progressTicker != null && timeCurrentView != null) {
                progressTicker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // A stopped player blanks the title, but an existing no_track message is left
              // showing.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Every state change redraws the list so the rows follow the new playing state.
          BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position is in the same units as the seek bar maximum, which refreshSeekBar sets
            // from the service's duration.
            int seekPosition = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormatter.format(seekPosition));
          }
        } else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Update the current track title
          String nowPlayingText = intent
              .getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track message. A real title while the player is stopped
          // becomes blank, unless the screen is already showing no_track, in which case the title
          // is kept.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == PlayerState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to update when the track changes
        } else if ("com.evlevik.djremix.telolet.broadcast.ERROR".equals(action)) {
          // Error message
          String error = intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * Applies results from the playlist manager: a loaded or expanded playlist replaces the field
   * and is merged with the service; a failed load starts an expansion; an expansion error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio114976 owner;

    public PlaylistManagerReceiver(Audio114976 audioAudio114976) {
      owner = audioAudio114976;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares the service with the old playlist:
        // true when the service had none or was holding this screen's.
        boolean syncService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        RepeatMode loadedRepeatMode = getRepeatMode();
        PlaylistMode loadedShuffleMode = getShuffleMode();

        Playlist updatedPlaylist = Audio114976_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          // The stored repeat and shuffle modes override whatever the loaded file held.
          playlist.setRepeatMode(loadedRepeatMode);
          playlist.setPlaylistMode(loadedShuffleMode);

          // Synchronize the playlist with the audio service
          mergeExistingPlaylist(playlist);

          updateListAdapter(getListView());
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The merged playlist is written back through the manager right after loading.
          savePlaylist();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.onPlaylistChanged();
          }
          
          refreshSeekBar();
          
          // A paused player restarts the blinking time display, since the Paused broadcast may
          // have arrived before the playlist was set.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == PlayerState.Paused) {
            if (progressTicker != null) {
              progressTicker.start();
            }
          }
        }
      } else if ("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // The saved playlist could not be loaded, so expand it
        expandPlaylist();
      } else if ("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same as the loaded case except that nothing is saved here, because the EXPAND intent
        // already asked the manager to save after expanding.
        boolean syncService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        
        RepeatMode loadedRepeatMode = getRepeatMode();
        PlaylistMode loadedShuffleMode = getShuffleMode();

        Playlist updatedPlaylist = Audio114976_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.setRepeatMode(loadedRepeatMode);
          playlist.setPlaylistMode(loadedShuffleMode);

          // Synchronize the playlist with the audio service
          mergeExistingPlaylist(playlist);

          updateListAdapter(getListView());
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.onPlaylistChanged();
          }
        }
        // Runs even when no playlist came back, so the spinner never outlives the request.
        hideRefreshProgress();
      } else if ("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Local variable that shadows the field of the same name; the field is not touched here.
        String statusText = intent
            .getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
          // anything, by stopping the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }

  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
   */
  private boolean isPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Handle intents from SetRingtoneService
  public class SetRingtoneReceiver extends BroadcastReceiver {

    final Audio114976 owner;

    public SetRingtoneReceiver(Audio114976 audioAudio114976) {
      owner = audioAudio114976;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone was set successfully
      } else if ("com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action)) {
        // Error was encountered
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio114976 owner;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * While the service is prepared, its now-playing text is used, wrapped in listening_to unless
   * empty or no_track, plus the current item's shareable URI. Otherwise the text comes from the
   * playlist's current item. If nothing is found, it falls back to listening_to with the share
   * title for the theme.
   */
  private Intent buildShareIntent() {
    String nowPlaying = "";
    if (audioService != null && audioService.isPrepared()) {
      nowPlaying = audioService.getNowPlayingText();
      if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
        nowPlaying = "";
      } else {
        nowPlaying = getString(R.string.listening_to, nowPlaying);
      }
      AudioItem realLocationItem = audioService.getCurrentItem();
      if (realLocationItem != null) {
        if (realLocationItem.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += realLocationItem.getUri();
        }
      }
    } else {
      if (playlist != null) {
        int trackIndex = playlist.getCurrentIndex();
        // -1 means the playlist has no current track, leaving the text empty for the fallback
        // below.
        if (trackIndex != -1) {
          nowPlaying = buildListeningText(playlist.getCurrentItem());
        }
      }      
    }
    
    if (nowPlaying.length() == 0) {
      nowPlaying = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    return shareIntent;
  }

  /**
   * When the menu item does not exist yet, the request is only remembered, and onCreateOptionsMenu
   * calls this again once the item is built.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the deferred request too, so a later menu rebuild does not start a stale spinner.
   */
  final void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * The seek bar is enabled only while the service plays this screen's playlist. When prepared,
   * the maximum is the duration and a position or duration of -1 shows as 0:00. The updater is
   * posted one second later only while playing. A new ProgressSeekListener is attached on every
   * call, replacing the previous one.
   */
  final void refreshSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A null title view means the title was invalidated, so it is refilled from the service.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTimeTotal(TimeFormatter.format(duration));
          } else {
            setTimeTotal("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist again travels through the manager's static setter, so it must be set before the
   * SAVE intent is sent; the PLAYLIST_SAVED reply is ignored.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.action.SAVE", null, this,
        Audio114976_PlaylistManager.class);
    intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114976_playlist.json");
    Audio114976_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Play sends the current index, or 0 without a playlist, after giving the service this playlist.
   * Previous and next go to the service only while it plays this playlist; otherwise they move the
   * local cursor and redraw the list. Shuffle toggles between its two modes, and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.onPlaylistChanged();
          Intent itemIntent = new Intent(
              audioService.getPlayAction(), null, this,
              audioService.getClass());
          itemIntent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          itemIntent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
          startService(itemIntent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(
              audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // Without the service on this playlist, the cursor moves locally so the next play starts
        // from the chosen track.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            // The local move is tagged MANUAL, as a user-initiated change.
            playlist.next(TrackChangeReason.MANUAL);
            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
          setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: // State is OFF, switch to repeating one track
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK: // State is one track, switch to repeating all tracks
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS: // State is all tracks, switch to repeat OFF
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // The item id is the list row set by onCreateContextMenu; -1 marks an item not built there,
    // which goes to the superclass. Adding listOffset turns the row back into a playlist index.
    int index = item.getItemId();
    boolean handled = false;
    if (index != -1) {
      handled = true;
      final int position = index + listOffset;
      int group = item.getGroupId();
      switch (group) {
        case RINGTONE:
          if (ringtoneEnabled) {
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case NOTIFICATION:
          if (notificationEnabled) {
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case ALARM:
          if (alarmEnabled) {
            setAsSound(position, RingtoneManager.TYPE_ALARM);
          }
          break;
        case SHARE:
          if (shareEnabled) {
            // The share intent is started directly rather than through a chooser; without a
            // playlist or item a toast explains why nothing happens.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String shareText = buildListeningText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.getType().isLiveStream();
              // The item is stored before showing the progress dialog because onPrepareDialog
              // reads pendingItem to choose and start the fetch.
              pendingItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        case PLAY:
          playTrackAt(position);
          break;
        case RESUME:
          playTrackAt(position);
          break;
        case PAUSE:
          // Pause and stop act only when the row is the current track of the service's playlist;
          // any other row is ignored.
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.onPlaylistChanged();
              audioService.setAutoResume(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case STOP:
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.onPlaylistChanged();
              audioService.setAutoResume(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        // For the current track in the service, playback seeks to 0 and the cached progress is
        // zeroed; for any other track only the cached progress is zeroed, which needs the cache
        // service. The list is redrawn only if something changed.
        case RESET_BOOKMARK:
          boolean listModified = false;
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.onPlaylistChanged();
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getEntry(position), 0);
              }
              listModified = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getEntry(position), 0);
              listModified = true;
            }
            if (listModified) {
              BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Live streams and items that are not cacheable are skipped. The bound cache service is
        // used directly when available; otherwise a DOWNLOAD intent starts it, with AUTOPLAY false
        // here and true in the next case, matching the last argument of download.
        case DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.getType().isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.getUri(), false, false);
                } else {
                  Intent cacheIntent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                  cacheIntent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        case DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.getType().isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.getUri(), false, true);
                } else {
                  Intent cacheIntent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                  cacheIntent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        case CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; there is no intent fallback here.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        case DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deletion works through the bound service when present, otherwise through a DELETE
              // intent carrying the URI.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.getUri());
              } else {
                Intent cacheIntent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and theme, restores dialog and title state from the bundle, and then
    // obtains a playlist in one of three ways: load it through the manager, build it from resource
    // arrays, or wait for a manager that is already busy.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own root id instead of the stub's.
      stub.setInflatedId(View.NO_ID);
      // A null inflation result hides the stub, leaving the screen without playback controls.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView textView = (TextView)inflated.findViewById(R.id.track_title);
        if (textView != null) {
          try {
            // A parse failure is swallowed, so the title simply keeps its layout color.
            textView.setTextColor(ColorParser.parse("#bebebe"));
          } catch (IllegalArgumentException e) {
          }
        }
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    View shuffleModeButton = findViewById(R.id.indicator_shuffle_box);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }
    View repeatModeButton = findViewById(R.id.indicator_repeat_box);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }

    if (themeId == -1) {
      themeId = ShareHelper.getDefaultThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ShareHelper.setHomeButton(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
      ShareHelper.applyTheme(this, actionBar, themeId);
    }

    ListView listView = getListView();
    // Registering the list makes long presses call onCreateContextMenu.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      BackgroundImageLoader.load(backgroundImage, getResources(),
          R.drawable.audio114976_background_image);
    }

    final View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
      // ARGB value with alpha 0x7f, about half opacity, over dark grey 0x333333, so the background
      // image shows through dimmed.
      backgroundFrosting.setBackgroundColor(0x7f333333);
    }

    boolean wasTaskInProgress = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        // A saved pending item means a fetch was interrupted, which shortens the load age below.
        wasTaskInProgress = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }

    needsSync = false;
    // When the manager is already loading, no load is started here. Only the refresh-action
    // state is worked out again, and only on a fresh start, since a restored bundle already
    // carries it.
    if (!Audio114976_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio114976_track_types,
          R.array.Audio114976_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the saved playlist, accepting one up to one day old
        long maxAgeMillis = (showingTrackInfo || wasTaskInProgress) ? 0L
            : 86400000L;
        loadPlaylist(maxAgeMillis);
      } else {
        // A playlist that needs no expansion is built synchronously from the resource arrays, so
        // the list fills without any manager broadcast.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        playlist = builder
          .setPath("Audio114976/playlist_567736_495624_114976")
          .setTracks(this,
            R.array.Audio114976_track_files,
            R.array.Audio114976_track_titles,
            R.array.Audio114976_track_descriptions,
            R.array.Audio114976_track_types)
          .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode())
          .setRepeatMode(getRepeatMode())
          .setOwnerClass(this.getClass().getName()).build();
        updateListAdapter(listView);
      }
    } else { // PlaylistManager is loading
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio114976_track_types,
            R.array.Audio114976_track_files);
        this.needRefreshAction = playlistExpandable;
      }
      // An expansion already under way gets its spinner back after recreation.
      if (Audio114976_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
    SherlockActivityLifecycleListener.onCreate(this, contentLayout);

    ActivityInitializer.initialize(this);
    
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The display is read through WindowManager; only its rotation is kept.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The menu entries use info.position, without the offset, as their item id, and
    // onContextItemSelected adds listOffset back; the offset is applied here only to look up the
    // item.
    final int position = info.position + listOffset;
    if (playlist != null && playlist.isValidIndex(position)) {
      // Fill in the context menu
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        // Track info is offered only when an item exists; the header falls back to a generic title
        // otherwise.
        menu.add(TRACK_INFO, info.position, Menu.NONE,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, the same check setAsSound makes.
      if (ringtoneEnabled && isPhone()) {
        menu.add(RINGTONE, info.position, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(NOTIFICATION, info.position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ALARM, info.position, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE, info.position, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once and reused, so content that changes per track is filled in
    // onPrepareDialog instead.
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
        // look up its children later.
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
          .setOnCancelListener(new DismissOnCancelListener(this));
        dialog = trackInfoBuilder.create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog is handled by CancelLoadingListener.
        progressDialog.setOnCancelListener(new CancelLoadingListener(this));
        dialog = progressDialog;
        break;
      case DIALOG_ABOUT:
        dialog = AboutDialogFactory.create(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Runs again after each supportInvalidateOptionsMenu call from setTrackTitle, so the share
    // provider always gets an intent built from the latest title.
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");        
          Intent shareIntent = buildShareIntent();
          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    menuInflater.inflate(R.menu.default_options_menu, menu);
    // refreshItem is kept only when the refresh action applies, and a spinner deferred by
    // showRefreshProgress starts now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    SherlockActivityLifecycleListener.onDestroy(this);
    super.onDestroy();

    // A fetch still running is cancelled so its callback does not reach the destroyed screen.
    if (pendingLoadTask != null) {
      pendingLoadTask.cancel(true);
      pendingLoadTask = null;
    }
    pendingItem = null;

    audioService = null;
    // Drawables are detached from the background view so the large image is not held by a
    // destroyed view tree.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView parent, View v, int position,
      long id) {
    // A negative track index, possible only with a negative offset, is ignored.
    int trackPosition = position + listOffset;
    if (trackPosition >= 0) {
      playTrackAt(trackPosition);
    }
    super.onListItemClick(parent, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first so updateListAdapter can put the user back at the same
        // row after expansion.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
        Intent shareIntent = buildShareIntent();
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(PlaylistMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlaylistMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
    }
    // Shuffle items leave `handled` false, so they still reach ShareHelper and the superclass.
    // Evaluation stops at the first handler that returns true.
    handled = handled || ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    return handled;
  }

  @Override
  protected void onPause() {
    // The list position is saved on every pause, so a later updateListAdapter restores it even if
    // the process is killed.
    SherlockActivityLifecycleListener.onPause(this);
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // onPrepareDialog runs every time a managed dialog is shown, so each
    // showDialog(DIALOG_PROGRESS) starts a new fetch below.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each section (artist, album, year, stream stats, description) shows its heading, divider
      // line and text only when its text is non-empty and hides all three otherwise. Only the
      // title is always shown, with a placeholder when empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView content = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (content != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            content.setText(trackInfoTitle);
          } else {
            content.setText(getString(R.string.track_has_no_title));
          }
        }
        View headerText = trackInfoView.findViewById(R.id.artist_heading);
        View headerImage = trackInfoView.findViewById(R.id.artist_line);
        content = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerText != null) {
            headerText.setVisibility(View.VISIBLE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
          }
          if (content != null) {
            content.setText(trackInfoArtist);
            content.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerText != null) {
            headerText.setVisibility(View.GONE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.GONE);
          }
          if (content != null) {
            content.setVisibility(View.GONE);
          }
        }
        headerText = trackInfoView.findViewById(R.id.album_heading);
        headerImage = trackInfoView.findViewById(R.id.album_line);
        content = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerText != null) {
            headerText.setVisibility(View.VISIBLE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
          }
          if (content != null) {
            content.setText(trackInfoAlbum);
            content.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerText != null) {
            headerText.setVisibility(View.GONE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.GONE);
          }
          if (content != null) {
            content.setVisibility(View.GONE);
          }
        }
        headerText = trackInfoView.findViewById(R.id.year_heading);
        headerImage = trackInfoView.findViewById(R.id.year_line);
        content = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerText != null) {
            headerText.setVisibility(View.VISIBLE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
          }
          if (content != null) {
            content.setText(trackInfoYear);
            content.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerText != null) {
            headerText.setVisibility(View.GONE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.GONE);
          }
          if (content != null) {
            content.setVisibility(View.GONE);
          }
        }
        headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
        headerImage = trackInfoView.findViewById(R.id.shoutcast_line);
        content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerText != null) {
            headerText.setVisibility(View.VISIBLE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
          }
          if (content != null) {
            content.setText(trackInfoShoutcast);
            content.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerText != null) {
            headerText.setVisibility(View.GONE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.GONE);
          }
          if (content != null) {
            content.setVisibility(View.GONE);
          }
        }
        headerText = trackInfoView.findViewById(R.id.description_heading);
        headerImage = trackInfoView.findViewById(R.id.description_line);
        content = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerText != null) {
            headerText.setVisibility(View.VISIBLE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
          }
          if (content != null) {
            content.setText(trackInfoDescription);
            content.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the restored offset can take
              // effect.
              scrollView.post(new ScrollToRunnable2(this, scrollView));
            }
          }
        } else {
          if (headerText != null) {
            headerText.setVisibility(View.GONE);
          }
          if (headerImage != null) {
            headerImage.setVisibility(View.GONE);
          }
          if (content != null) {
            content.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      if (pendingItem != null) {
        // The fetch depends on the item: live streams go through MetadataFetchTask unless
        // isNewHtml rejects the page, assets are opened from the APK and read by MetadataTask, and
        // anything else goes to RemoteInfoTask by URI. Each task is stored in pendingLoadTask so
        // onDestroy can cancel it.
        if (pendingItem.getType().isLiveStream()) {
          String pageUri = pendingItem.getUri();
          if (isNewHtml(pageUri)) {
            TrackLoadCallback callback = new TrackLoadCallback(this, pendingItem);
            MetadataFetchTask pageTask = new MetadataFetchTask(callback);
            pendingLoadTask = pageTask;
            pageTask.execute(new String[] { pendingItem.getUri() });
          } else {
            // This HTML content didn't produce a name or description, so
            // don't create a task to load it again
            postTrackInfo(pendingItem, LoadResult.empty());
          }
        } else if (pendingItem.isAsset()) {
          TrackInfoCallback3 callback = new TrackInfoCallback3(this, pendingItem);
          MetadataTask hostedTask = new MetadataTask(callback);
          pendingLoadTask = hostedTask;
          try {
            String path = pendingItem.getUri();
            // With no playlist yet (a screen recreated while its manager loads) the
            // fallback runs.
            if (playlist == null) {
              throw new IOException("The playlist is not loaded yet");
            }
            String folderName = playlist.getFolder();
            if (folderName != null && !"".equals(folderName)) {
              // The asset path is prefixed with the playlist folder, so folder "f" and URI "t.mp3"
              // open "f/t.mp3".
              path = folderName + "/" + path;
            }
            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
            hostedTask.execute(new AssetFileDescriptor[] { fileDescriptor });
          } catch (IOException e) {
            // On failure the pending state is cleared first, then a fallback runnable is posted
            // with the item, since the fields are already null by then.
            e.printStackTrace();
            AudioItem failedItem = pendingItem;
            pendingLoadTask = null;
            pendingItem = null;
            if (uiHandler != null) {
              uiHandler.post(new TrackInfoFallbackRunnable(this, failedItem));
            }
          }
        } else {
          RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoCallback3(this, pendingItem));
          pendingLoadTask = remoteTask;
          remoteTask.execute(new String[] { pendingItem.getUri() });
        }
      } else {
        if (uiHandler != null) {
          // Reached when the dialog is shown with no pending item, for example after recreation
          // without a saved one.
          uiHandler.post(new ShowTrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
    // reflects changes made with the indicator buttons.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed: a manager status of EXPANDED triggers a new
    // expansion, SAVED triggers a load, and any other status does nothing.
    if (playlistExpandable) {
      SherlockActivityLifecycleListener.onRestart();
      PlaylistStatus status = Audio114976_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Accept a saved playlist up to one day old
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // Held until onResume, when the list view is ready to take it.
    listState = state.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      // Applied once and then cleared so a later resume does not jump back.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    SherlockActivityLifecycleListener.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Flags that the instance is being kept for a configuration change; onPause clears it again.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys written here must match those read in onCreate and onRestoreInstanceState.
    super.onSaveInstanceState(outState);

    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    // The item is saved only while a fetch is pending; its presence is what onCreate treats as an
    // interrupted task.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while it is showing; otherwise the last captured
    // value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    SherlockActivityLifecycleListener.onStart(this);
    // The action bar is re-themed on each start.
    ShareHelper.refreshActionBar(getSupportActionBar(), themeId);

    playerMode = PodcastPreferences.getPlayerType(this);

    // Binds only when neither bound nor already requested; the START intent creates the service if
    // needed.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent(
          "com.evlevik.djremix.telolet.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered only when null, so onStart and onStop stay paired and none is
    // registered twice.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter(
          "com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
      audioFilter
          .addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(
          this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringerFilter = new IntentFilter(
          "com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
      ringerFilter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
      ringerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, ringerFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.evlevik.djremix.telolet.Audio114976.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // Run last, after binding is requested and receivers are registered, so the controls show
    // whatever the service already reports.
    refreshSeekBar();

  }

  @Override
  protected void onStop() {
    super.onStop();

    // No save is started while the manager is already saving, so a running save is not
    // overlapped.
    if (playlistExpandable && !Audio114976_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (pendingCacheTask != null) {
      pendingCacheTask.cancel(true);
      pendingCacheTask = null;
    }

    // The unbind is also owed for a request whose connection has not been reported yet, so both
    // flags are cleared together.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so the next onStart looks them up again; a null title view also
    // makes refreshSeekBar reload the title.
    trackTitleView = null;
    seekBar = null;

    // Hiding the spinner also clears the deferred-start flag, so a restarted screen shows it again
    // only if onCreate or onRestart asks.
    hideRefreshProgress();

    SherlockActivityLifecycleListener.onStop(this);
  }
}
