/*
 * Shows one fixed set of audio tracks as a list, with transport controls, shuffle and repeat
 * toggles, a seek bar and a track info dialog. onCreate either builds the playlist directly from
 * the track resource arrays or, when Playlist.isExpandable says so, asks
 * Audio114724_PlaylistManager to load a saved JSON copy; PlaylistManagerReceiver then swaps in
 * whatever the manager hands back and passes it to AudioService. Playback commands reach
 * AudioService as started-service intents. AudioServiceReceiver turns the service's state,
 * position, text and error broadcasts into seek bar, time, title and button updates, but only
 * while isPlaylistActive is true. onStart binds the service and registers the three receivers, and
 * onStop saves, unbinds and unregisters, so the receivers only act between those two calls.
 * Shuffle and repeat modes live in shared preferences and are read back through getPlaylistMode
 * and getRepeatMode, which every playlist build and swap uses.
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
 * onCreate registers the activity itself as the click listener on its play, pause, previous, next,
 * shuffle and repeat views, and onClick tells them apart by view id.
 */
public class Audio114724 extends SherlockListActivity implements View.OnClickListener {

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Handles messages from the music player service. The screen is only
     * updated while this activity's playlist is the active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * The activity passed in by onStart; onReceive reads and writes its package-private fields
         * and helpers directly instead of going through an interface.
         */
        final Audio114724 audio;

        public AudioServiceReceiver(Audio114724 activity) {
            this.audio = activity;
        } // end constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below sits behind isPlaylistActive, so while the service holds a
            // playlist that does not match this screen's, all of these broadcasts leave the
            // controls as they are. TRACK_CHANGED is in the onStart filter but matches none of the
            // branches, so it changes nothing.
            String action = intent.getAction();
            if (audio.isPlaylistActive()) {
                if ("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.evlevik.djremix.telolet.extra.STATE");
                    int playerType = intent.getIntExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
                    // PlayerState.valueOf throws IllegalArgumentException for a name that is not a
                    // constant and NullPointerException if the STATE extra is missing, so senders
                    // must always put a valid state name in the intent.
                    PlayerState state = PlayerState.valueOf(stateStr);
                    switch (state) {
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // before updateControls runs again looks the bar up here first.
                            if (audio.seekBar == null) {
                                audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
                            }
                            if (audio.seekBar != null) {
                                audio.seekBar.setProgress(0);
                            }
                            audio.setTimeCurrent("0:00");
                            audio.updatePlayPauseButtons(false);
                            // Stops the controller that the Paused branch starts and forces the
                            // current-time view visible, in case the controller had left it
                            // hidden.
                            if ((audio.autoHideController != null) &&
                                    (audio.timeCurrentView != null)) {
                                audio.autoHideController.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // statusText holds the last text given to setNowPlayingText. The title
                            // is blanked only when it shows something other than the no-track
                            // string, so a title already showing that string is kept.
                            if (((audio.statusText != null) &&
                                        (!audio.statusText.equals(audio.getString(R.string.no_track))))) {
                                audio.setNowPlayingText("");
                            }
                            break;
                        case Preparing:
                            // This broadcast carries no text extra, so the title for the track
                            // being prepared is read from the service directly.
                            if (audio.audioService != null) {
                                String statusText = audio.audioService.getNowPlayingText();
                                audio.setNowPlayingText(statusText);
                            }
                            audio.updatePlayPauseButtons(true);
                            if ((audio.autoHideController != null) &&
                                    (audio.timeCurrentView != null)) {
                                audio.autoHideController.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (audio.seekBar != null) {
                                audio.seekBar.setProgress(0);
                            }
                            audio.setTimeCurrent("0:00");
                            break;
                        case Playing:
                            // updateControls reads the duration and position from the service and,
                            // while it plays, schedules positionUpdater, so playback start is
                            // where the seek bar begins moving.
                            audio.updateControls();
                            audio.updatePlayPauseButtons(true);
                            if ((audio.autoHideController != null) &&
                                    (audio.timeCurrentView != null)) {
                                audio.autoHideController.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused is the only state that starts the controller; Stopped,
                            // Preparing and Playing all stop it and force the time view visible.
                            audio.updatePlayPauseButtons(false);
                            if (audio.autoHideController != null) {
                                audio.autoHideController.start();
                            }
                            break;
                        default:
                            break;
                    } // end switch
                    // After any state change the list adapter is told its data changed, so its
                    // rows are rebuilt with the playlist's new state.
                    BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED".equals(action)) {
                    if (audio.seekBar != null) {
                        // The same value drives both the bar's progress and the time label.
                        // Nothing is updated until seekBar has been found by updateControls or the
                        // Stopped branch, because this branch does not look the bar up itself.
                        int seekPosition = intent.getIntExtra("com.evlevik.djremix.telolet.extra.SEEK_POSITION", 0);
                        audio.seekBar.setProgress(seekPosition);
                        audio.setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.evlevik.djremix.telolet.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. Otherwise, when the
                    // service is stopped and the title shows something other than no-track, the
                    // title is blanked instead: for example, a stopped service and a title of
                    // "Listening to X" give an empty title, not the new text.
                    if (((statusText == null) || (statusText.length() == 0))) {
                        statusText = audio.getString(R.string.no_track);
                    } else {
                        if (((audio.audioService != null) &&
                                (audio.audioService.getState() == PlayerState.Stopped)) &&
                                (audio.statusText != null) &&
                                (!audio.statusText.equals(audio.getString(R.string.no_track)))) {
                            statusText = "";
                        }
                    }
                    audio.setNowPlayingText(statusText);
                } else if ("com.evlevik.djremix.telolet.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.evlevik.djremix.telolet.extra.ERROR_MESSAGE");
                    // A null message is ignored, leaving the current title; any other message
                    // replaces it until the next text or state broadcast.
                    if (errorMessage != null) {
                        audio.setNowPlayingText(errorMessage);
                    }
                }
            }
        } // end onReceive

    } // end inner class AudioServiceReceiver

    /**
     * Receives SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio114724 audio;

        public SetRingtoneReceiver(Audio114724 activity) {
            this.audio = activity;
        } // end constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result changes the screen.
            if ("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evlevik.djremix.telolet.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    } // end inner class SetRingtoneReceiver

    /**
     * Handles messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio114724 audio;

        public PlaylistManagerReceiver(Audio114724 activity) {
            this.audio = activity;
        } // end constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // refresh decides whether the service gets the new playlist again after it is swapped
            // in. It starts true and is cleared when there is no service, or when the service
            // holds a playlist that does not match this screen's. A service with a null playlist
            // keeps refresh true.
            boolean refresh = true;

            if ("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audio.audioService == null) ||
                        ((audio.audioService.getPlaylist() != null) &&
                                (!audio.audioService.getPlaylist().matches(audio.playlist)))) {
                    refresh = false;
                }
                // Read the modes before the loaded playlist replaces the current one.
                RepeatMode repeatMode = audio.getRepeatMode();
                PlaylistMode playlistMode = audio.getPlaylistMode();
                // The manager's static setLoadedPlaylist and getLoadedPlaylist pass the playlist
                // between this screen and the manager: expandPlaylist and savePlaylistState set it
                // before starting the service, and this branch reads it back. A null result leaves
                // everything below untouched.
                Playlist loadedPlaylist = Audio114724_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    audio.playlist = loadedPlaylist;
                    // The loaded copy is given the modes read from preferences before the swap, so
                    // the preferences, not the loaded file, decide shuffle and repeat.
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlaylistMode(playlistMode);
                    // syncServicePlaylist may already give the service this playlist; the refresh
                    // block below repeats setPlaylist and onPlaylistChanged under its own
                    // condition.
                    audio.syncServicePlaylist(audio.playlist);
                    audio.refreshList(audio.getListView());
                    audio.updateShuffleIndicator(audio.getPlaylistMode());
                    audio.updateRepeatIndicator(audio.getRepeatMode());
                    // The playlist is written back through the manager with its new modes. The
                    // EXPANDED branch below has no such call; its request was sent with
                    // SAVE_AFTER_EXPANDING set.
                    audio.savePlaylistState();
                    if (refresh) {
                        // refresh can only still be true here when audioService was non-null at
                        // the check above, so this dereference is covered by that check.
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.onPlaylistChanged();
                    }
                    audio.updateControls();
                    if (audio.audioService != null) {
                        if (audio.isPlaylistActive()) {
                            // Restores what a Paused broadcast does in AudioServiceReceiver, for a
                            // service that was already paused on this playlist when the playlist
                            // arrived.
                            if (audio.audioService.getState() == PlayerState.Paused) {
                                if (audio.autoHideController != null) {
                                    audio.autoHideController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try expanding it.
                audio.expandPlaylist();
            } else if ("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audio.audioService == null) ||
                        ((audio.audioService.getPlaylist() != null) &&
                                (!audio.audioService.getPlaylist().matches(audio.playlist)))) {
                    // Same rule as in PLAYLIST_LOADED: no service, or a service holding a
                    // non-matching playlist, means the service is not given this playlist again at
                    // the end.
                    refresh = false;
                }
                // Read the modes before the loaded playlist replaces the current one.
                RepeatMode repeatMode = audio.getRepeatMode();
                PlaylistMode playlistMode = audio.getPlaylistMode();
                Playlist loadedPlaylist = Audio114724_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    audio.playlist = loadedPlaylist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlaylistMode(playlistMode);
                    audio.syncServicePlaylist(audio.playlist);
                    audio.refreshList(audio.getListView());
                    audio.updateShuffleIndicator(audio.getPlaylistMode());
                    audio.updateRepeatIndicator(audio.getRepeatMode());
                    if (refresh) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.onPlaylistChanged();
                    }
                }
                // Runs whether or not a playlist came back, ending the spinner that expandPlaylist
                // started with showRefreshProgress.
                audio.hideRefreshProgress();
            } else if ("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant. A null
                    // STATUS extra skips the switch, and only ERROR_EXPANDING hides the spinner;
                    // any other error status leaves it running.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            audio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    } // end inner class PlaylistManagerReceiver

    /**
     * Receiver for AudioCacheService broadcasts; it changes nothing on the screen.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio114724 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // end inner class AudioCacheServiceReceiver


    ///////////////////////////////////////////////////////////////////////////
    // Static fields
    ///////////////////////////////////////////////////////////////////////////

    private static boolean sEnabled = true;

    /**
     * Static, so one helper is shared by all instances of the screen; onCreate asks it whether the
     * action bar home button should act as up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    ///////////////////////////////////////////////////////////////////////////
    // Service-related fields
    ///////////////////////////////////////////////////////////////////////////

    // Wraps music player.
    AudioService audioService;

    // Receiver for AudioService broadcasts.
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for SetRingtoneService broadcasts.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for playlist manager broadcasts.
    private PlaylistManagerReceiver playlistManagerReceiver;

    boolean connected;

    ///////////////////////////////////////////////////////////////////////////
    // Theming
    ///////////////////////////////////////////////////////////////////////////

    int themeId = -1;

    ///////////////////////////////////////////////////////////////////////////
    // UI widgets
    ///////////////////////////////////////////////////////////////////////////

    // Displays the media player status text.
    private TextView trackTitleView;

    // Shows the current playback position.
    TextView timeCurrentView;

    // Shows the track duration.
    private TextView timeTotalView;

    // SeekBar that shows position and can seek to a position.
    SeekBar seekBar;

    // Background image
    private ImageView backgroundImage;

    // Item whose track info is being fetched.
    AudioItem gettingTrackInfoItem;

    // Layout inflated for viewing track metadata.
    private View trackInfoView;

    // Fields for track info (metadata)
    String trackInfoTitle;
    /**
     * setTrackInfo sets album, artist and year to empty strings, and onPrepareDialog hides the
     * heading, line and text of any row whose value is null or empty, so these rows only appear
     * with values restored from a saved bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Always copied from the item's own description and may be null. When it is non-empty,
     * onPrepareDialog also posts a ScrollToRunnable24 to the dialog's scroll view.
     */
    String trackInfoDescription;

    /**
     * Looked up lazily on first use and kept; updatePlayPauseButtons makes exactly one of the two
     * visible, depending on whether this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////////////////
    // Other private fields
    ///////////////////////////////////////////////////////////////////////////

    // AudioCache service instance.
    AudioCacheService audioCacheService;

    // The last shoutcast HTML for which parsing failed.
    volatile String lastBad7Html;

    // Service binding control
    boolean serviceBound = false;
    private boolean bindRequested = false;

    // Whether the refresh action is shown in the options menu.
    private boolean needRefreshAction;

    // Set to true to show refresh as animating once the action is available.
    private boolean progressPending;

    // Whether the playlist is loaded and expanded by the playlist manager.
    private boolean playlistIsExpandable;

    /**
     * Read only in refreshList, which clears it after its check; onCreate starts it as false.
     */
    boolean pendingAutoPlay;

    // Holds onto playlist for interacting with service.
    Playlist playlist;

    AudioCacheStore cacheStore;

    // Flag indicating whether the track info dialog is showing.
    boolean showingTrackInfo;

    // Scroll location for track info view.
    int trackInfoScrollY;

    // Status text set in status line at top of screen.
    String statusText;

    // Running track info fetch.
    TrackInfoTask trackInfoTask;

    boolean trackInfoPending = false;

    /**
     * onStop cancels it with cancel(true) and drops the reference.
     */
    private BackgroundTask backgroundTask;

    // Configuration flags
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Unlike the four per-track flags, which each gate both a context menu entry and its handler,
     * this one decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    // Storage for previous list state.
    private Parcelable listState;

    // Storage for the refresh action, to support animating progress.
    private MenuItem refreshMenuItem;

    // Store type for distinguishing whether stream or download.
    private PlayerType playerType = PlayerType.STREAM;

    // Re-used Toast instance.
    private Toast toast = null;

    /**
     * Created with no looper argument while the activity is being constructed, so runnables posted
     * from the track info paths run on the main thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation.
    private int rotation = -1;

    // Set while a configuration change retains the instance.
    private boolean configChanging;

    // Offset added to list positions to get playlist indexes.
    private int itemOffset;

    /**
     * The same instance is passed to bindService in onStart and playTrack and to unbindService in
     * onStop; Android needs the same connection object to undo the binding.
     */
    private ServiceConnection serviceConnection = new PlayerConnection24(this);

    private ServiceConnection cacheConnection = new CacheConnection24(this);

    // Hides/shows controls
    AutoHideController autoHideController = new AutoHideController(new BlinkRunnable24(this));
    boolean blinkVisible;

    // Updates the SeekBar position while playing.
    Runnable positionUpdater = new ProgressUpdater24(this);

    ///////////////////////////////////////////////////////////////////////////
    // UI-related private methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Builds the listening-to text for an item.
     *
     * @return String for play status (may be empty string, must not be null)
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts as an empty string, so a null item still reaches the final format call and the
        // method never returns null.
        String status = "";
        if (item != null) {
            status = item.getTitle();
            if ((status != null)
                    && (status.length() > 0)) {
                // Get optional parts of album/artist/detail combo.
                String album = item.getAlbum();
                String artist = item.getArtist();
                String detail = item.getArtistDetail();
                boolean hasAlbum = (album != null) ? album.length() > 0 : false;
                boolean hasArtist = (artist != null) ? artist.length() > 0 : false;
                boolean hasDetail = (detail != null) ? detail.length() > 0 : false;
                // Optional parts go in brackets, in the order album, artist, detail, separated by
                // ", ". For example, title "Song" with album "T" and detail "A" gives "Song (T, A)".
                if (hasAlbum || hasArtist || hasDetail) {
                    status += " (";
                    // Add album, artist and/or detail if available.
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", ";
                            status += artist;
                        }
                        if (hasDetail) {
                            status += ", ";
                            status += detail;
                        }
                    } else {
                        if (hasArtist) {
                            status += artist;
                            if (hasDetail) {
                                status += ", ";
                                status += detail;
                            }
                        } else {
                            if (hasDetail) {
                                status += detail;
                            }
                        }
                    }
                    status += ")";
                }
                // Append the URI if the item asks for it.
                if (item.hasShareableUri()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.getUri();
                }
            } else {
                // An item without a title falls back to its URI, or to an empty value when the URI
                // is also null or empty; no bracketed album, artist or detail parts are added in
                // that case.
                String url = item.getUri();
                if ((url != null) && (url.length() > 0)) {
                    status = item.getUri();
                } else {
                    status = "";
                }
            }
        }
        // Format the finished string.
        status = getString(R.string.listening_to, status);
        return status;
    } // end buildNowPlayingText

    /**
     * Sets the current selected playlist item as the ringtone,
     * notification sound, or alarm sound.
     *
     * @param position of selected item to set sound
     * @param type     one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
     */
    private void setAsSound(int position, int type) {
        // External storage must be mounted before anything else is tried. SetRingtoneService
        // receives the item, the playlist folder and the type and does the actual work; its result
        // comes back as a broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex keeps an out-of-range position from reaching getItem, so it
                // produces the could-not-get-item toast instead.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream is refused for all three sound types, before the telephony
                    // check.
                    if (audioItem.getType().isLiveStream()) {
                        // Can't use streams as ringtones.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // hasPhoneService is false only on devices that report no phone type, so
                        // only ringtones are refused there; notification and alarm sounds still go
                        // to the service.
                        if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            // Without telephony a ringtone can't be set.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Let the service set the sound.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm; the three callers in onContextItemSelected each pass one of
            // those.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    } // end setAsSound

    /**
     * Starts a load request to the service.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. onCreate passes 86400000 ms (24
        // hours) normally and 0 when track info is showing or being restored, and onRestart passes
        // 86400000. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.action.LOAD",
                null, this, Audio114724_PlaylistManager.class);
        intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114724_playlist.json");
        intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refresh the track list.
     */
    private void refreshList(ListView listView) {
        // Nothing happens without a list view. The adapter is created on the first call and
        // afterwards only given the new playlist, so later calls reuse the same adapter.
        if (listView != null) {
            // Set up the adapter
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this, playlist,
                        R.layout.audio_list_row_audio114724));
            } else {
                // The cast holds because setListAdapter is called with a TrackListAdapter only in
                // the branch above.
                TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex and listTop are written by savePreferences as the first visible row
                // and its pixel offset from the top; with nothing saved the list goes to row 0 at
                // offset 0.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // pendingAutoPlay is used once. Track 0 plays only when the service is idle, or stopped
            // on a different playlist, and the flag is then cleared whether or not it played.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isFirstStart()
                        || (audioService.isStopped() && (!same))) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Fills the track info fields from the stream's statistics.
     */
    void setTrackInfo(AudioItem item, LoadResult result) {
        // A null result or the LoadResult.empty() instance leaves only the item's title and an
        // empty trackInfoShoutcast, which onPrepareDialog then hides.
        if (result != null && result != LoadResult.empty()) {
            String property = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // With a song title, the dialog title is the item title, a blank line, then the
                // song title: "Radio" and "Song" give "Radio", two separators, "Song" on the
                // platform's line separator.
                trackInfoTitle = item.getTitle() + property + property + result.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the separator: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each through its own format string.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            result.getCurrentListeners(), result.getUniqueListeners())).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.getPeakListeners())).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            result.getMaxListeners())).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            result.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Checks whether the cache holds a file for the URI.
     */
    boolean isCached(String uri) {
        // False without a cache service instance or for a null or empty URI; otherwise it checks
        // whether the file at the service's path for that URI exists on disk at the moment of the
        // call, so the answer can change between calls.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's
     * current track selected when both playlists are for the same folder.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the loaded one is handed over as is at the
            // end, with no index or player state copied into it.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index carry-over below runs only when the service's playlist is not equal to
                // this screen's current one; when they are equal, only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that does not match the loaded one makes the method
                    // return early, leaving the service's playlist, index and state as they are.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Try to set the index to the current track on the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it is set and its item is the same
                    // as the service's current item. Otherwise the current item is searched in the
                    // loaded playlist, first as an item and then by URI, with -1 meaning not
                    // found: index 3 holding a different item, with the playing item found at 5 by
                    // URI, gives 5.
                    if (((currentTrack == -1) ||
                            (!AudioItem.isSameItem(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())))) {
                        // Can't find it: get current media
                        // player item, and try to find it in
                        // the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOf(currentItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // If it was found in new, set the index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's player state into the loaded playlist before the service
                // receives it.
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            // setPlaylist followed by onPlaylistChanged is the pair this screen uses wherever it
            // hands the service a playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.onPlaylistChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden life cycle methods.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Called when the activity terminates.
     */
    @Override
    protected void onDestroy() {
        SherlockActivityLifecycleListener.onDestroy(this);
        super.onDestroy();
        // A running track info fetch is cancelled with cancel(true) and dropped, and the item it
        // was for is cleared too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Clearing the reference makes the null checks elsewhere turn later service calls into
        // no-ops for this instance.
        audioService = null;
        // Release the background image.
        if (backgroundImage != null) {
            // Both the image and background drawables are cleared so the view no longer holds the
            // background image before the field is dropped.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    } // end onDestroy

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        SherlockActivityLifecycleListener.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Invoked when one of the buttons is pushed.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored; any id not listed below falls through and does nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this screen's playlist, even if it holds
                    // another, and then asks it to play this playlist's current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.onPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go straight to the service whatever playlist it holds; there
                    // is no isPlaylistActive check for these two buttons.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one in the service, previous and next are sent to it.
                // Otherwise only the local index moves and the list redraws, and nothing is
                // played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)
                            getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(TrackChangeReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as shuffle on, so pressing the box then
                // turns shuffle off.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Each press advances the repeat mode one step in the cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast for the new mode.
                switch (mode) {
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
                } // end switch
            } // end if
        } // end if
    } // end onClick

    /**
     * Called when an item on the context menu is selected.
     *
     * @param item that was selected for action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean handled = false;
        int position = item.getItemId();
        // The item id carries the list row and the group id the action, as set in
        // onCreateContextMenu; an id of -1 skips every action and goes to the superclass.
        if (position != -1) {
            // Adjust position for offset.
            position += itemOffset;
            // itemOffset turns a list row into a playlist index: with an offset of 2, row 0
            // addresses playlist index 2.
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    handled = true;
                    // handled is set before the flag is checked, so a disabled action still
                    // consumes the event without doing anything.
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    // Set as notification sound.
                    handled = true;
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    // Set as alarm sound.
                    handled = true;
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Share the track.
                    handled = true;
                    if (shareEnabled) {
                        // The intent is started only when an item was found; a missing playlist or
                        // item shows a toast instead, and an empty built text falls back to the
                        // share title.
                        Intent intent = null;
                        if (playlist != null) {
                            String nowPlayingText = "";
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info.
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is stored before showing dialog 3, because onPrepareDialog
                            // reads gettingTrackInfoItem to choose and start the fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    handled = true;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. With a cache service
                        // instance it is called directly; otherwise AudioCacheService is started
                        // with a DOWNLOAD intent whose AUTOPLAY extra is true here and false for
                        // group 12.
                        if ((item1 != null) && item1.isCacheable() && (!item1.getType().isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", item1.getUri());
                                intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download.
                    handled = true;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isCacheable() && (!item1.getType().isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", item1.getUri());
                                intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download.
                    handled = true;
                    if (playlist != null) {
                        // Cancelling works only through a cache service instance; without one this
                        // action does nothing.
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.getUri());
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the track.
                    handled = true;
                    // Groups 14 and 15 both play the addressed track through playTrack.
                    playTrack(position);
                    break;
                case 16:
                    // Pause.
                    handled = true;
                    if ((audioService != null) &&
                            playlist != null) {
                        // Pause acts only when this playlist is in the service and the row is its
                        // current track; onPlaylistChanged and setAutoResume(false) are called
                        // before the pause intent is sent.
                        boolean go = playlist
                                .matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (go) {
                            audioService.onPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop.
                    handled = true;
                    if ((audioService != null) &&
                            playlist != null) {
                        // Same rule as pause: another playlist in the service, or a row other than
                        // the current track, means nothing is sent.
                        boolean go = playlist
                                .matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (go) {
                            audioService.onPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the track to its start.
                    handled = true;
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean changed = false;
                        // For the current track in the service's playlist, the player seeks to 0
                        // and any cached progress is reset too; for another row only the cached
                        // progress is reset, which needs a cache service. Example: a row that is
                        // not playing with no cache service changes nothing and skips the redraw.
                        boolean go = playlist
                                .matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (go) {
                            audioService.onPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file.
                    handled = true;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Deletes through the cache service instance when there is one,
                            // otherwise by starting AudioCacheService with a DELETE intent
                            // carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.getUri());
                            } else {
                                Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", item1.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            } // end switch
        } // end if
        if (!handled) {
            // Groups not handled above, and an item id of -1, are passed on to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    } // end onContextItemSelected

    /**
     * Sets up the controls, the list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Standard.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The music controls are inflated into the stub; setInflatedId(View.NO_ID) lets the
        // inflated layout keep its own id. A stub that returns no view is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View layoutView = viewStub.inflate();
            if (layoutView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)
                        layoutView.findViewById(R.id.track_title);
                if (textView != null) {
                    // A color the parser rejects with IllegalArgumentException leaves the title's
                    // text color as the layout set it.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Each control is looked up and registered only if the layout has it, so layouts without
        // some buttons still work.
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
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Initialize color scheme.
        if (themeId == -1) {
            // -1 marks the theme as unset, so a value already set before onCreate is kept.
            themeId = ShareHelper.getDefaultThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // homeAsUpHelper decides whether the home button acts as up, given the key passed
            // here.
            ShareHelper.setHomeButton(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        // Register for the context menu.
        ListView lv = getListView();
        // Long presses on list rows then go to onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(lv);

        // Set up the background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // The background image is loaded into the view using the app resources.
            BackgroundImageLoader.load(
                    backgroundImage, getResources(), R.drawable.audio114724_background_image);
        }

        // Set up the background frosting if any.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean needLoadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // needLoadTrackInfo is true when a fetch was running or the dialog was showing at save
            // time; below it only changes the load request's max age.
            needLoadTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown again through setNowPlayingText, which also rebuilds the
            // options menu.
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            // These three flags restore the refresh action state, so a spinner that was pending or
            // running shows again once the menu exists.
            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingAutoPlay is always false after onCreate, so refreshList does not auto-play on
        // this path.
        pendingAutoPlay = false;
        // If the manager is not already loading, an expandable playlist is requested from
        // Audio114724_playlist.json and anything else is built at once from the resource arrays.
        // If a load is already running, this screen only restores its flags and waits for the
        // manager's broadcast.
        if (!Audio114724_PlaylistManager.isLoading(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio114724_track_types,
                            R.array.Audio114724_track_files);
            if (playlistIsExpandable) {
                // Needs refresh action.
                needRefreshAction = true;
                // Load the saved playlist.
                requestPlaylistLoad((!showingTrackInfo && !needLoadTrackInfo) ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources.
                playlist = new PlaylistBuilder(this)
                        .setPath("Audio114724/playlist_567736_495624_114724")
                        .setTracks(this,
                                R.array.Audio114724_track_files,
                                R.array.Audio114724_track_titles,
                                R.array.Audio114724_track_descriptions,
                                R.array.Audio114724_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                // The list is filled right away, since no manager broadcast will deliver this
                // playlist.
                refreshList(lv);
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated screen keeps the
            // values restored from the bundle above.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio114724_track_types,
                                R.array.Audio114724_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the spinner now; if the menu is not built yet,
            // showRefreshProgress sets progressPending instead.
            if (Audio114724_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hands the lifecycle listener the content layout as well as the activity.
        SherlockActivityLifecycleListener.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        ActivityInitializer.initialize(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    } // end onCreate

    /**
     * Creates the context menu to support actions on a selected item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu was opened on an adapter view, which holds for the list
        // registered in onCreate.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterInfo.position;
        // The offset is added only for the lookup; menu item ids get the raw row, and
        // onContextItemSelected adds itemOffset again, so the offset is applied once on each side.
        position += itemOffset;

        // An invalid or missing position leaves the menu empty apart from what the superclass
        // added.
        boolean validPosition = playlist != null ? playlist.isValidIndex(position) : false;
        if (validPosition) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry is added only when the item exists; otherwise a generic
                // header is used and only the sound and share entries may appear.
                menu.setHeaderTitle(item.getTitle());
                // The group id selects the action, the item id the row.
                menu.add(6, adapterInfo.position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsSound makes for
            // ringtones.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(
                        1,
                        adapterInfo.position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(
                        2,
                        adapterInfo.position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(
                        3,
                        adapterInfo.position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(
                        4,
                        adapterInfo.position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    } // end onCreateContextMenu

    /**
     * Creates the about, track info and progress dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Handles dialog ids 0 (about), 2 (track info) and 3 (fetch progress); any other id goes
        // to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = AboutDialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children; it is replaced whenever this dialog is created.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissClickListener24(this))
                        .setOnCancelListener(new ResetFlagOnCancel24(this));
                dialog = builder.create();
                break;

            case 3:
                // An indeterminate progress dialog; its cancel listener receives the activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener24(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // end switch
        return dialog;
    } // end onCreateDialog

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater icsInflater = getSupportMenuInflater();
        // The audio menu is inflated first and the default menu after it, so the share and refresh
        // items come from different resources.
        icsInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built from the current state each time the menu is
                    // created; setNowPlayingText invalidates the menu so this runs again with the
                    // new text.
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        icsInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is started now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    } // end onCreateOptionsMenu

    /**
     * Plays the touched track.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position,
                                   long id) {
        // The list row plus itemOffset gives the playlist index; negative results are ignored.
        int trackIndex = itemOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Check for a menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio114724.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // refreshList, which runs when the expanded playlist comes back, scrolls to the
                // position stored by savePreferences, so the current position is stored first.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so after changing the mode the event
                // still goes on to ShareHelper and the superclass.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the event is passed on
                // unhandled.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        } // end switch
        // Events not handled here go to ShareHelper.handleOptionsItem first and to the superclass
        // only if it declines.
        return handled ? true : ShareHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected

    /**
     * Saves the list position.
     */
    @Override
    protected void onPause() {
        SherlockActivityLifecycleListener.onPause(this);
        super.onPause();
        // Storing the list position on every pause lets refreshList restore it later.
        savePreferences();
        // Clears the flag that onRetainNonConfigurationInstance sets.
        configChanging = false;
    }

    /**
     * Fills in the track info dialog or starts fetching track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Set the content of the dialog before showing it.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById
                        (R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById
                                (R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById
                                (R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted to the view's queue so it runs after the new text
                        // has been laid out.
                        ScrollView scrollView =
                                (ScrollView)
                                        trackInfoView.findViewById(
                                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToRunnable24(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info for the progress dialog.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastBad7Html; otherwise
                // it finishes at once with LoadResult.empty(). For example, with lastBad7Html
                // equal to "u", item "u" gets no fetch and item "v" does.
                if (item.getType().isLiveStream()) {
                    if (differsFromLastHtml(item.getUri())) {
                        gettingTrackInfoItem = item;
                        DownloadListener24 listener = new DownloadListener24(
                                this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.getUri());
                    } else {
                        finishTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Non-live items use MetadataTask on an asset file descriptor or
                    // RemoteInfoTask on the URI; both report to the same MetadataCallback24.
                    gettingTrackInfoItem = item;
                    MetadataCallback24 listener =
                            new MetadataCallback24(this, item);
                    // Assets are read from their file descriptor, others by URI.
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = item.getUri();
                            // With no playlist yet (a screen recreated while its manager loads) the
                            // fallback runs.
                            if (playlist == null) {
                                throw new IOException("The playlist is not loaded yet");
                            }
                            String folder = playlist.getFolder();
                            if ((folder != null) && !"".equals(folder)) {
                                // A non-empty folder is prefixed to the asset path: folder "music"
                                // and URI "a.mp3" open "music/a.mp3".
                                uri = folder + "/" + uri;
                            }
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            // On failure the task and item fields are cleared and
                            // ShowTrackInfoRunnable24 is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable24(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item to fetch, ShowErrorRunnable24 is posted through the handler.
                    handler.post(new ShowErrorRunnable24(this));
                }
            }
        }
    } // end onPrepareDialog

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     *
     * @param menu to be prepared for display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The item matching the stored shuffle mode is checked; any mode other than
                // SEQUENTIAL checks shuffle on.
                MenuItem shuffleControl = shuffleSubMenu.findItem(
                        (getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleControl != null) {
                    shuffleControl.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuId = -1;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // end switch
                // A mode the switch does not list falls back to checking repeat off.
                if (menuId == -1) {
                    menuId = R.id.repeat_mode_off;
                }
                MenuItem repeatControl = repeatSubMenu.findItem(menuId);
                if (repeatControl != null) {
                    repeatControl.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu

    /**
     * Reloads or re-expands the playlist if it is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status re-expands, SAVED reloads
        // with a 24-hour max age, and any other status does nothing.
        if (playlistIsExpandable) {
            SherlockActivityLifecycleListener.onRestart();
            PlaylistStatus status = Audio114724_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    } // end onRestart

    /**
     * Called when creating from a saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied to the list and cleared in onResume.
        listState = savedInstanceState.getParcelable("listState");
    } // end onRestoreInstanceState

    /*
     * Called when a configuration change occurs.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Restores the list position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and then cleared, so a later resume without a new saved state does not
            // jump back.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        SherlockActivityLifecycleListener.onResume(this);
    } // end onResume

    /**
     * Saves the list position and the track info state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, not only in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is showing and its view
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistIsExpandable);
        outState.putString("StatusText", statusText);
    } // end onSaveInstanceState


    /**
     * Binds the service, registers the receivers and updates the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SherlockActivityLifecycleListener.onStart(this);
        ShareHelper.refreshActionBar(getSupportActionBar(), themeId);
        // Initialize this based on the preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if not bound yet.
        if ((!serviceBound) && (!bindRequested)) {
            // bindRequested stops a second bind between this request and the connection callback;
            // onStop resets both flags.
            bindRequested = true;
            Intent intent = new Intent("com.evlevik.djremix.telolet.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive music player broadcasts.
        if (audioServiceReceiver == null) {
            // The receiver fields are null after onStop, so each start registers fresh receivers
            // and each stop unregisters them.
            IntentFilter intentFilter =
                    new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive ringtone service broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receive playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Reflect the current state of the music player service.
        updateControls();
    } // end onStart

    /**
     * Saves the playlist, unbinds and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports it is already saving.
        if (playlistIsExpandable) {
            if (!Audio114724_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbind from the music player service.
        if (serviceBound || bindRequested) {
            // Unbinds when a bind is pending as well as when it has completed, then resets both
            // flags.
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

        // clean up views
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is stopped on the way out, and progressPending is cleared.
        hideRefreshProgress();

        SherlockActivityLifecycleListener.onStop(this);
    } // end onStop

    // Shows the current position.
    final void setTimeCurrent(String message) {
        // Looks the view up lazily and does nothing if the layout has no current-time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Clears the pending fetch and posts the track info result.
     *
     * @param loadResult
     */
    void finishTrackInfo(AudioItem item, LoadResult loadResult) {
        // The task and item are cleared before the result is posted, so a new fetch can start once
        // the runnable is on the queue.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new PlayTrackRunnable24(this, item, loadResult));
        }
    }

    void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SHUFFLE shows the shuffle-off image.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            } // end switch
        } // end if
    } // end updateShuffleIndicator

    /**
     * Sets the playlist mode on the local and the service's playlist.
     *
     * @param mode    new playlist mode
     * @param message text to show in a toast, or null
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Set mode in local and service playlists if not null.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // Turning shuffle on shuffles the local playlist immediately; turning it off only
                // changes the mode.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is also shuffled unless it is the same object as the
                // local one, which was just shuffled; with no local playlist it is always
                // shuffled.
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the mode indicator in case it changed.
        updateShuffleIndicator(mode);
        // Save the preference to keep new value across restarts.
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so getPlaylistMode reads the new
                // value right away.
                editor.commit();
            }
        }
        // Show the user the change by message.
        if (message != null) {
            // Menu items pass null, so only the indicator box shows a toast.
            if (message.length() > 0) {
                showToast(message);
            }
        }
    } // end setPlaylistMode

    void updateRepeatIndicator(RepeatMode repeat) {
        // Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off image.
        final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            } // end switch
        } // end if
    } // end updateRepeatIndicator

    private void setRepeatMode(RepeatMode mode, String message) {
        // Set repeat mode the same for player and playlist if any.
        if (audioService != null) {
            // The mode is set on the service and on the local playlist separately; the service's
            // playlist object is not touched directly here.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Update the repeat mode indicator to reflect change and persist.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Tell the user about the change.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    } // end setRepeatMode

    /**
     * Shows pause while this playlist plays, play otherwise.
     */
    private void updatePlayPauseButtons(boolean listening) {
        // Pause shows only when playback is on and this playlist is the active one: listening true
        // with another screen's playlist in the service still shows play.
        boolean toggle = listening && isPlaylistActive();
        // Play is hidden when playing and vice versa for pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toggle) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toggle) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the last bad 7 shoutcast HTML is not
     * for the new URI and parsing should be attempted.
     *
     * @param uri to be checked.
     * @return false for a null URI or the last bad one
     */
    private boolean differsFromLastHtml(String uri) {
        boolean goAhead;
        // False for a null URI or one equal to lastBad7Html; for example, lastBad7Html "a" and URI
        // "b" give true.
        if (uri != null) {
            if (!uri.equals(lastBad7Html)) {
                goAhead = true;
            } else {
                goAhead = false;
            }
        } else {
            goAhead = false;
        }
        return goAhead;
    } // end differsFromLastHtml

    /**
     * Plays the track at specified position.
     *
     * @param trackIndex of track to play next
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index is set before anything is sent, so the service receives a playlist
            // already pointing at the track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                // The service is handed this playlist and told not to auto-resume before the play
                // intent for the index is sent.
                audioService.setPlaylist(playlist);
                audioService.onPlaylistChanged();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the title view makes the next updateControls call setNowPlayingText
                // with the service's text, since it only sets the title when this field is null.
                trackTitleView = null;
                // When the service is not bound yet, the play intent itself is used to bind;
                // otherwise the controls are updated immediately.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    } // end playTrack

    /**
     * @param message to be displayed in the toast.
     */
    private void showToast(String message) {
        // One Toast is reused, so quick successive messages replace the shown text instead of
        // queueing new toasts.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns the label for a ringtone type.
     */
    private String getTypeLabel(int which) {
        String label;
        // Any type outside the three RingtoneManager constants throws IllegalArgumentException.
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return label;
    }

    /**
     * Shows the track duration.
     */
    private void setTimeTotal(String message) {
        // Looks the view up lazily and does nothing if the layout has no total-time view.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(message);
        }
    }

    /**
     * Shows text in the track title view.
     */
    final void setNowPlayingText(String message) {
        // statusText is recorded before the view is touched, so it is saved in onSaveInstanceState
        // and compared by the receivers even when the title view is missing.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
        // The menu is made anew, so that the share action's intent follows the now-playing text.
        supportInvalidateOptionsMenu();
    }

    /**
     * Expands the playlist through the playlist manager.
     */
    final void expandPlaylist() {
        // A playlist with only path, source, modes and owner is built here and stored in the
        // manager, and the intent carries the resource ids and file name the manager needs to fill
        // it. On success the spinner starts and the reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio114724_PlaylistManager.class);
        Playlist expanded = new PlaylistBuilder(this)
                .setPath("Audio114724/playlist_567736_495624_114724")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (expanded != null) {
            Audio114724_PlaylistManager.setLoadedPlaylist(expanded);
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio114724_track_files);
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio114724_track_titles);
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio114724_track_descriptions);
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio114724_track_types);
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME",
                    "Audio114724_playlist.json");
            intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When no playlist can be built, a toast is shown and the list is refreshed with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Returns the saved repeat mode.
     *
     * @return current REPEAT_MODE of either ONE_TRACK, ALL_TRACKS or OFF
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException if the
            // preference holds a name that is not a RepeatMode constant.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode =
                        playlist.getRepeatMode();
            } else if (audioService != null) {
                mode =
                        audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    } // end getRepeatMode

    /**
     * Returns the saved playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; as with the repeat mode, an unknown
            // stored name makes valueOf throw.
            String modeStr = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeStr);
        }

        // If couldn't get from app prefs, then try the playlist if any.
        if (mode == null) {
            if (playlist != null) {
                mode =
                        playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode =
                        PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    } // end getPlaylistMode

    /**
     * Copies the current state to the preferences to restore
     * to same state when user restarts app.
     */
    private void savePreferences() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // The first child's top is its pixel offset, often negative when the row is partly
        // scrolled off; an empty list gives 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The player state and current index are stored only when a playlist exists;
                    // list position is stored either way.
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    } // end savePreferences

    /**
     * Checks if the running playlist is managed by this list.
     *
     * @return true if AudioService manages this playlist.
     */
    final boolean isPlaylistActive() {
        // True only when a service and a local playlist both exist and the local playlist matches
        // the service's; many controls use this to decide whether to talk to the service.
        boolean result = (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Returns true if the device has telephony, or if that can't be determined.
     *
     * @return false only for devices without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a device that reports
        // PHONE_TYPE_NONE gives false.
        boolean hasPhone = telephonyManager == null;
        if (!hasPhone) {
            hasPhone = telephonyManager.
                    getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Builds the share intent for what is playing or selected.
     */
    private Intent createShareIntent() {
        String text = "";
        // A prepared service supplies its now-playing text, skipped when empty or equal to the
        // no-track string, followed by the current item's URI if shareable. Without one, the
        // playlist's current item is used through buildNowPlayingText; an empty result falls back
        // to the share title.
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Animates the refresh action, or remembers to once it exists.
     */
    private void showRefreshProgress() {
        // Without the menu item yet, progressPending makes onCreateOptionsMenu start the spinner
        // once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops animating the refresh action.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clears the pending flag even when no menu item exists, so a later menu build does not
        // start a stale spinner.
        progressPending = false;
    }

    /**
     * Updates the SeekBar, times and buttons from the service.
     */
    final void updateControls() {
        // The bar is looked up on every call, which also restores the field that onStop sets to
        // null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only for the active playlist; for any other state it is disabled
            // and the times and buttons are left as they are.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the service's duration, the same units as the positions
                    // that POSITION_CHANGED later writes into it.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0 with "0:00", and a duration of -1 shows as
                    // "0:00" as well.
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
                        // positionUpdater is posted to run one second later, and only while the
                        // service is playing.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener24(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    final void savePlaylistState() {
        Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114724.PlaylistManager.action.SAVE",
                null, this, Audio114724_PlaylistManager.class);
        intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114724_playlist.json");
        // The current playlist is put in the manager's hand-off slot before the SAVE request,
        // since the intent itself carries only the file name.
        Audio114724_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

} // end Audio114724
