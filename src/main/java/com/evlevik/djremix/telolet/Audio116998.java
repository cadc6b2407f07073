/*
 * Presents the bundled track playlist as a list screen and drives playback through AudioService,
 * the playlist manager service, the ringtone service and the audio cache service, using intents
 * and, once bound, direct calls. onCreate either builds the playlist straight from resource arrays
 * or asks the manager to load it. Results come back as broadcasts that the receivers registered in
 * onStart turn into calls on this activity; onStop unregisters them, unbinds and saves. Playlists
 * reach the manager through Audio116998_PlaylistManager's static current-playlist slot, which is
 * set before the matching intent starts. Shuffle and repeat modes live in a named
 * SharedPreferences file that the mode getters read before any in-memory value.
 */
package com.evlevik.djremix.telolet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Package-visible members such as playlist, audioService, seekBar, statusText and setTrackTitle
 * are read and called directly by the receiver classes, which each hold a reference to this
 * activity.
 */
public class Audio116998 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Looked up lazily by setCurrentTimeText; stopProgressAnimation does nothing while this is
     * still null.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached by setTrackTitle and set back to null by playTrackAt and onStop so the next update
     * looks it up again; refreshPlaybackUi treats null as "title not yet shown" and pulls the text
     * from the service.
     */
    private TextView trackTitleView;
    /**
     * Reassigned from the layout on every refreshPlaybackUi call and set to null in onStop, which
     * is why every user checks it for null.
     */
    SeekBar seekBar;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean isFirstRun = true;
    /**
     * Consulted once in onCreate to decide whether the action bar's home button acts as up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ShareHelper's default, and the share
     * fallback text uses it.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the previous
     * one rather than queueing behind it.
     */
    private Toast toast = null;

    // UI persistent state.
    private Parcelable listState;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // True if the playlist can be expanded; the menu then includes the Refresh item.
    private boolean playlistExpandable;

    // Action bar Refresh item.
    private MenuItem refreshItem;
    /**
     * When false, onCreateOptionsMenu removes the Refresh item and refreshItem stays null, so
     * showRefreshProgress can only mark the spinner as pending.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner is wanted before the Refresh item exists; onCreateOptionsMenu starts it
     * once the item is found, and the flag survives recreation through the saved bundle.
     */
    private boolean progressPending;

    // True to start playback once the list has been filled in.
    boolean needsListRefresh;

    // Track info dialog:
    boolean showingTrackInfo;
    /**
     * Title, album, artist, year, station status and description shown by dialog 2 in
     * onPrepareDialog; all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Async task started for dialog 3; cleared when its result reaches showTrackInfo or the asset
     * read fails, and cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewTrackHtml: a live stream whose URI equals it skips the status fetch. It
     * is saved under the key LastBad7Html, and volatile makes writes from another thread visible
     * here.
     */
    volatile String mLastBadHtml;
    /**
     * Item whose info is being fetched for dialog 3; set by context menu group 6 and saved as a
     * Parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and restored from
     * the bundle in onCreate.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * True from the bindService call until onStop; together with serviceBound it stops onStart and
     * playTrackAt from binding twice, and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    /**
     * These five flags gate the context menu and share menu entries; being private and assigned
     * only here, they keep their initial true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean cacheServiceBound;
    boolean blinkVisible = false;

    /**
     * Added to adapter positions before the playlist is indexed; it is private and never
     * reassigned, so it stays 0 and list positions equal playlist indexes.
     */
    private int positionOffset;
    /**
     * Null until onCreate builds it or a PLAYLIST_LOADED/EXPANDED broadcast supplies it; the
     * receivers replace it in place.
     */
    Playlist playlist;
    private Audio116998$PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast receivers and service connection that update the UI:
    private Audio116998$AudioServiceReceiver audioServiceReceiver;
    private Audio116998$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Started by startProgressAnimation and stopped by stopProgressAnimation according to the
     * player state the receiver sees.
     */
    AutoHideController progressAnimator = new AutoHideController(new BlinkRunnableTwo(this));
    /**
     * Last text given to setTrackTitle; the receivers compare it with the no-track string, and it
     * is saved so onCreate can show it again.
     */
    String statusText;
    /**
     * Read everywhere behind null checks because it is absent until the audio connection is made;
     * onDestroy sets it back to null.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    boolean serviceBound = false;
    private CacheRefreshTask loadTask;
    AudioCacheStore cacheStore;

    /**
     * Created with the activity on the main thread, so runnables posted through it by
     * showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted on the seek bar one second later by refreshPlaybackUi whenever the service reports it
     * is playing.
     */
    Runnable progressUpdater = new ProgressUpdaterTwo(this);
    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new PlayerServiceConnectionTwo(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionTwo(this);

    private String getNowPlayingText(AudioItem track) {

        // A null track leaves this empty, so the result is the listening_to format with an empty
        // argument.
        String trackTitle = "";
        if (track != null) {
            trackTitle = track.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.getAlbum();
                String artist = track.getArtist();
                String year = track.getArtistDetail();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Optional parts go in parentheses, comma-separated, in album, artist, detail
                // order; e.g. title Song, no album, artist A and detail B give "Song (A, B)", and
                // title alone gives "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String albumDescription = trackTitle + " (";
                    if (hasAlbum) {
                        albumDescription += album;
                        if (hasArtist) {
                            albumDescription += ", " + artist;
                        }
                        if (hasYear) {
                            albumDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        albumDescription += artist;
                        if (hasYear) {
                            albumDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        albumDescription += year;
                    }
                    trackTitle = albumDescription + ")";
                }
                // When hasShareableUri() holds, getUri() is appended after a single space.
                if (track.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.getUri();
                }
            } else {
                // With no trackTitle, getUri() stands in for it. If that is also empty, the argument is
                // an empty string.
                String url = track.getUri();
                if (url != null && url.length() > 0) {
                    trackTitle = track.getUri();
                } else {
                    trackTitle = "";
                }
            }
        }
        // Every path ends in the listening_to format, so the share code that calls this gets a
        // formatted string even for a null track.
        return getString(R.string.listening_to, trackTitle);
    }
    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, then a phone unless the type is not a ringtone. Only when all pass does
     * SetRingtoneService start, and its outcome comes back as a broadcast to the ringtone
     * receiver.
     */
    private void setAsRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // getItem(position) runs only when isValidIndex(position) passes. Otherwise item stays null and the
                // could-not-get toast shows.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Items for which getType().isLiveStream() holds are refused with the live-stream message
                    // before the phone check is made.
                    boolean isLiveStream = item.getType().isLiveStream();
                    if (isLiveStream) {
                        String label = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on devices whose phone type is none, for example a tablet.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            // The service gets the item itself plus the playlist's folder so it
                            // can locate the file, and the RingtoneManager type chosen by the
                            // context menu group.
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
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
            String label = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds; onCreate passes 0 while track info is showing or pending, otherwise
     * 24*60*60*1000 = 86,400,000. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.action.LOAD", null, this,
                Audio116998_PlaylistManager.class);
        i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio116998_playlist.json");
        i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * The first call with a list creates the TrackListAdapter and later calls give the existing
     * adapter the new playlist. Either way the saved scroll position is reapplied, and pending
     * autoplay is resolved once. A null list skips everything, including the autoplay.
     */
    void updateListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_audio116998));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) getListAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex and listTop come from savePlaybackState's activity-private
                // preferences; both default to 0, so the first launch starts at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // If a playlist was requested for playback, autoplay its contents if necessary.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts from track 0 only when the service has just started, or when it
                // is stopped on a different list; needsListRefresh is cleared either way so this
                // runs once.
                if (audioService.isFirstStart() ||
                        (audioService.isStopped() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                needsListRefresh = false;
            }

        }
    }

    /**
     * Copies the loaded metadata of a track into the track info fields.
     */
    final void setTrackInfo(AudioItem item, LoadResult metadata) {
        // LoadResult.empty() is compared by reference as the no-metadata marker. That marker and null
        // both leave the station section empty.
        if (metadata != null && metadata != LoadResult.empty()) {
            // Trace: a song title of X on metadata for item Song gives a title of Song, two line
            // separators, then X; an empty song title leaves just Song.
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines, one per field: online or offline from getStatus() being nonzero, current
            // listeners, peak, max and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those three rows; only
        // title, station status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void showTrackInfo(AudioItem item, LoadResult result) {
        // Clearing these first marks the fetch as finished, so onSaveInstanceState stops saving
        // pendingTrack and onDestroy has nothing to cancel.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The result is posted to the main-thread handler rather than handled inline, so it is
            // dealt with on a later loop turn.
            handler.post(new PlayTrackRunnableTwo(this, item, result));
        }
    }

    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Mode is applied to the activity's list, then to the service's list, the indicator is
     * updated, and the mode is persisted; getPlaylistMode reads the stored value, so the commit is
     * what later toggles and menus see.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's list is shuffled separately only when playlist is null or
                // servicePlaylist.isSameInstance(playlist) fails.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call in the same click
                // already returns the new mode.
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator taps pass a message and get
        // one.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK and ALL_TRACKS get their own icons; OFF and any other value show the off
            // icon.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Service first, then the activity's list, then the indicator and the REPEAT_MODE preference,
     * which getRepeatMode reads back before any in-memory value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist; otherwise play shows, so exactly
        // one of the two buttons is visible when both exist.
        boolean showPause = isPlaying && isCurrentPlaylistActive();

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

    /**
     * Returns whether the given URI has a file in the audio cache.
     */
    final boolean isTrackCached(String uri) {
        // False without a bound cache service or for a null or empty URI; otherwise true only when
        // the cache service's path for the URI exists as a file.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    boolean isNewTrackHtml(String uri) {
        // A null URI counts as not new; isNew becomes true only when the URI differs from
        // mLastBadHtml, which may itself be null.
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(mLastBadHtml);
        }
        return isNew;
    }

    /**
     * The index is set before the adapter is read so the list and the service agree on the current
     * track. The service then gets this playlist and a play intent with TRACK_INDEX. Starting it
     * as a started service keeps playback alive if the activity unbinds. With no item or no
     * service, only the index changes.
     */
    void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.onPlaylistChanged();
                audioService.setAutoResume(false);

                // Start as a service in case the activity unbinds.
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", position);

                startService(i);

                // Look up the track title view again on the next update.
                trackTitleView = null;

                // Bind to the audio service if not already bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track.
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; with a service but no list of its own,
        // the new list is handed over directly without state carry-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.isEqualTo(playlist) holds, the index carry-over is skipped and only
                // the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returns without handing anything over when servicePlaylist.matches(newPlaylist)
                    // fails; the service then keeps its list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 but its item there is no longer the
                    // current item; the current item is found at 5 in newPlaylist, so 5 is
                    // selected. If neither object nor URI is found, the search yields -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first by object
                    // and then by its getUri() value.
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // First use the object, then check the URL.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The index is selected only when newPlaylist.isValidIndex accepts it, so a failed search
                    // leaves the selection unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // newPlaylist takes the service's getState() state before it replaces the service's list.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // This is reached whether or not any state was carried over, except on the early
            // return above.
            audioService.setPlaylist(newPlaylist);
            audioService.onPlaylistChanged();
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped, so callers may pass null to mean no toast.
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
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so setAsRingtone must be given one of them.
     */
    private String getRingtoneTypeName(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    final void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds a list that carries only path, source, modes and owner class, with no tracks, and
     * parks it in the manager's static slot. An EXPAND intent with the four resource array ids and
     * save-after-expanding set is then started. The answer returns as PLAYLIST_EXPANDED, which
     * reads the slot back. A null build shows a toast and redraws the current list.
     */
    final void expandPlaylist() {
        Intent i = new Intent("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio116998_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist expandedList =
                builder.setPath("Audio116998/playlist_567736_495624_116998")
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName()).build();

        if (expandedList != null) {
            // The activity can only hand off a Playlist through a static.
            Audio116998_PlaylistManager.setCurrentPlaylist(expandedList);
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio116998_track_files);
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio116998_track_titles);
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio116998_track_descriptions);
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio116998_track_types);
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio116998_playlist.json");
            i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // The static slot is filled before startService so the manager finds the list when it
            // handles the intent.
            startService(i);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so it is still saved and compared
        // by the receivers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
        // The menu is made anew, so that the share action's intent follows the now-playing text.
        supportInvalidateOptionsMenu();
    }

    /**
     * Gets the current repeat mode, preferring the stored setting.
     *
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        // getString returns OFF's name when nothing is stored, and Enum valueOf either returns a
        // constant or throws on an unknown name, so the fallbacks below run only when
        // getSharedPreferences returns null.
        RepeatMode repeatMode = null;

        // Get the latest repeat mode from the persistent store if we can. Otherwise
        // fall back to getting the mode from the variables.
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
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
     * Gets the current playlist mode, preferring the stored setting.
     *
     * @return The current playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
        // As in getRepeatMode, a missing preference yields SEQUENTIAL, so the playlist and service
        // fallbacks run only when getSharedPreferences returns null.
        PlaylistMode playlistMode = null;

        // Get the latest playlist mode from the persistent store if we can. Otherwise
        // fall back to getting the mode from the variables.
        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track.
     */
    private void savePlaybackState() {
        // Save the scroll position.
        int index = getListView().getFirstVisiblePosition();
        // Example: if row 12 is first visible and scrolled 30 pixels above the top, index 12 and
        // top -30 are stored so setSelectionFromTop(12, -30) puts it back; an empty list stores
        // top 0.
        View topView = getListView().getChildAt(0);
        int top = (topView == null) ? 0 : topView.getTop();

        // getPreferences is this activity's private file, separate from the named file that holds
        // the modes; updateListAdapter reads listIndex and listTop back from it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Save player state.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isCurrentPlaylistActive() {
        // Requires both the service and a playlist, and Playlist.matches against the service's
        // list, which may be null.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service, so only a reported phone type
        // of none blocks ringtones.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share text. Order: the service's now-playing text when isPrepared() holds, else the
     * playlist's current track, else the ShareHelper fallback.
     */
    private Intent buildShareIntent() {
        // Example: with the service prepared, now-playing text Song and a shareable URI u, the
        // text is the listening_to format of Song followed by a space and u. With nothing found,
        // ShareHelper's title for themeId is used.
        String title = "";

        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no-track placeholder is skipped so the share text never says the placeholder is
            // playing.
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.getUri();
            }
        } else if (playlist != null) {
            // With no current index (-1) the title stays empty and the ShareHelper fallback below
            // applies.
            int currentIndex = playlist.getCurrentIndex();
            if (currentIndex != -1) {
                title = getNowPlayingText(playlist.getCurrentItem());
            }
        }

        if (title.length() == 0) {
            title = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);

        return intent;
    }

    /* Refresh action progress */
    private void showRefreshProgress() {
        // The Refresh item exists only after onCreateOptionsMenu ran with needRefreshAction set.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Action bar isn't ready; schedule the progress animation to start later.
            progressPending = true;
        }
    }

    /**
     * Stops the progress animation and shows the current time again.
     */
    final void stopProgressAnimation() {
        // Before timeCurrentView has been looked up, nothing is stopped or made visible.
        if (progressAnimator != null && timeCurrentView != null) {
            progressAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and current time to the start.
     */
    final void resetProgress() {
        // Finds the seek bar if onStop or startup left it null; without it only the time text
        // changes.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    final void hideRefreshProgress() {
        // progressPending is cleared too, so a later menu rebuild does not restart the spinner.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }
    final void refreshPlaybackUi() {
        // The seek bar is looked up again each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while this screen's playlist is the service's; otherwise it
            // is disabled and no listener is set.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the service's duration, so positions from
                    // POSITION_CHANGED broadcasts and getPosition share its units.
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // A null title view means the title has not been shown since the last reset,
                    // so the service's now-playing text is written once.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0, and a duration of -1
                    // shows a total of 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }  else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText =
                                TimeFormatter.format(duration);
                        setTotalTimeText(timeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the progress bar after 1 second, if still playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; the previous one is replaced.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerTwo(this));

                // isPlaying() also drives the play or pause choice, matching the delayed update above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The slot must hold the playlist before startService so the manager saves this list; a null
     * playlist is passed through as it is.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.action.SAVE", null,
                this, Audio116998_PlaylistManager.class);
        intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME",
                "Audio116998_playlist.json");

        // The activity can only hand off a Playlist through a static.
        Audio116998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the progress animation of the current time.
     */
    final void startProgressAnimation() {
        // The receiver calls this when the player is paused; stopProgressAnimation undoes it.
        if (progressAnimator != null) {
            progressAnimator.start();
        }
    }

    /**
     * Shows the current shuffle and repeat modes.
     */
    final void updateModeIndicators() {
        // Both indicators use the stored modes, so they match what the mode setters last
        // persisted.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The lifecycle listener is told before the default back handling, which may finish the
        // activity.
        SherlockActivityLifecycleListener.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first hands this screen's playlist to the service, so pressing play switches
            // the service to this list at its current index, or at 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.onPlaylistChanged();

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is not the one playing, previous and next only move the list's
                // own index and redraw it, without starting playback.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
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
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as
                // on.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The menu item that was selected.
     * @return If true, processing of the menu item is complete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // onCreateContextMenu stores the raw adapter position as the item id and the action as the
        // group id, so positionOffset is added back here before the playlist is indexed.
        boolean processed = false;
        int position = item.getItemId();
        // Items without an id (-1) are not ours and go to the default handling.
        if (position != -1) {
            processed = true;
            position += positionOffset;
            switch (item.getGroupId()) {
                case 1:
                    // Each ringtone kind re-checks its enabled flag; setAsRingtone then runs its
                    // own storage, index and phone checks.
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            // The share text uses the same formatter as the now-playing line, and
                            // the listening_to fallback applies when it yields an empty string.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = getNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ShareHelper.getShareTitle(this, themeId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The chosen item is parked in pendingTrack before showDialog(3),
                            // because onPrepareDialog for dialog 3 reads it to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in autoplay. Both skip items where isCacheable() fails or
                // getType().isLiveStream() holds, and use the bound cache service when there is one, otherwise a
                // start intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            // The bound cache service is called directly when present; the third
                            // argument mirrors the AUTOPLAY extra of the intent path (true here,
                            // false for group 12).
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                // Download and play through the cache service.
                                Intent i = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                // Download through the cache service without playing.
                                Intent i = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the chosen position.
                case 14:
                    playTrackAt(position);
                    break;

                case 15:
                    playTrackAt(position);
                    break;

                case 16:
                    // Pause if the specified item is the current item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.onPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;

                case 17:
                    // Stop if the specified item is the current item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.onPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded;
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other track only the cache progress is reset. With no
                        // cache service, only the current track is rewound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Rewind the current item.
                            audioService.onPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(position), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            // Rewind the track in the cache.
                            audioCacheService.setProgress(playlist.getEntry(position),
                                    0);
                            refreshNeeded = true;
                        } else {
                            refreshNeeded = false;
                        }

                        if (refreshNeeded) {
                            // Make sure the list is reloaded.
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service when present,
                            // otherwise through a DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // Delete the cached file through the cache service.
                                Intent i = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Invalid or unknown item.
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }
    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState This Activity's previously frozen state, if there was one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are wired, the action bar and theme set, saved state restored,
        // and only then is the playlist built or requested, because the load's max age depends on
        // the restored track info flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Initialize UI with controls and persistent state.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id from the inflated layout instead of replacing it.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v != null) {

                // Set the now playing area text color.
                TextView tv = (TextView) v.findViewById(R.id.track_title);
                if (tv != null) {
                    // An IllegalArgumentException from the colour parse is swallowed, leaving the
                    // layout's default text colour.
                    try {
                        int titleColor = ColorParser.parse("#bebebe");
                        tv.setTextColor(titleColor);
                    } catch (IllegalArgumentException iae) {
                    }
                }
            } else {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons found here are cached for updatePlayPauseButtons; all playback controls
        // share this activity as click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View clickable = findViewById(R.id.indicator_shuffle_box);
        if (clickable != null) {
            clickable.setOnClickListener(this);
        }
        clickable = findViewById(R.id.indicator_repeat_box);
        if (clickable != null) {
            clickable.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ShareHelper.getDefaultThemeId(this);
        }

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setHomeButton(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        // Enable context menus.
        ListView list = getListView();
        registerForContextMenu(list);

        // Set up background image if any.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio116998_background_image);
        }

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // ARGB colour with alpha 0x7F, so the frosting is about half transparent over the
            // background image.
            view.setBackgroundColor(0x7F333333);
        }


        // Restore instance state, if available.
        boolean trackInfoPending = false;
        // Keys read here must match those written in onSaveInstanceState, including LastBad7Html
        // for mLastBadHtml.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog forces a fresh load below (max age 0).
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsListRefresh = false;

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable) or built directly from resource arrays. While it is loading, the flags are
        // recomputed only on a fresh start, and the spinner is shown if an expand is running.
        if (!Audio116998_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio116998_track_types,
                    R.array.Audio116998_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 milliseconds, one day.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 24*60*60*1000;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the bundled resources.
                playlist =
                        new PlaylistBuilder(this)
                                .setPath("Audio116998/playlist_567736_495624_116998")
                                .setTracks(this,
                                        R.array.Audio116998_track_files,
                                        R.array.Audio116998_track_titles,
                                        R.array.Audio116998_track_descriptions,
                                        R.array.Audio116998_track_types)
                                .setSource(PlaylistSource.AUTOMATIC)
                                .setPlaylistMode(getPlaylistMode())
                                .setRepeatMode(getRepeatMode())
                                .setOwnerClass(getClass().getName())
                                .build();
                // A directly built list needs no broadcast, so the adapter is filled right away.
                updateListAdapter(list);
            }
        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio116998_track_types,
                        R.array.Audio116998_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio116998_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SherlockActivityLifecycleListener.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityInitializer.initialize(this);

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the context menu for a list item.
     *
     * @param menu     The context menu being built.
     * @param view     The view that received the long-click.
     * @param menuInfo Extra information about the item for which the context menu should be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // positionOffset is added only to look up the item; menu item ids keep the raw adapter
        // position, and onContextItemSelected adds the offset back.
        int position = (info.position + positionOffset);
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    // The track info entry (group 6) is added only when the item exists; the
                    // ringtone entry also needs phone service.
                    menu
                            .add(6, info.position, 0,
                                    R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, info.position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0,
                            R.string.audio_context_menu_share);

                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog ids: 0 about box, 2 track info built from audio_track_info, 3 indeterminate
        // progress while info loads; others go to the superclass.
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its text views and scroller.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissOnClickListenerTwo(this))
                        .setOnCancelListener(
                                new DismissOnCancelListenerTwo(this)).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new CancelLoadingListenerTwo(
                                this));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem = null;
        if (shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built at menu creation time, which is why setTrackTitle
                    // invalidates the menu whenever the title changes.
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // Keep track of the Refresh menu item; start the spinner on the Refresh menu later.
        if (needRefreshAction) {
            // The Refresh item is kept for the spinner only when needRefreshAction is set; a
            // pending spinner request starts as soon as the item exists.
            refreshItem = menu.findItem(R.id.refresh);

            // Start the indeterminate progress animation if we were waiting on it when
            // the activity was created/restored.
            if (progressPending) {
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

        // An unfinished info fetch is cancelled and cleared so its callback has nothing left to
        // deliver to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        // Drawables are detached from the background view before the reference is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + positionOffset;
        // Negative indexes are ignored, so only rows at or after the offset start playback.
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }
    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed starts true; branches that set it false let ShareHelper and then the
        // superclass try the item, and the || short-circuits once any handler returns true.
        boolean processed = true;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent i =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so updateListAdapter can restore
                // it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                processed = true;
                break;

            // Shuffle items set the mode but report false, so ShareHelper and the superclass also
            // see them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;

            // Repeat selections need a playlist; without one nothing changes and the item is
            // passed on.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                processed = false;
                break;
        }
        processed = processed || ShareHelper.handleOptionsItem(this, item) || super
                .onOptionsItemSelected(item);
        return processed;
    }

    @Override
    protected void onPause() {
        SherlockActivityLifecycleListener.onPause(this);
        super.onPause();
        // Saving in onPause keeps scroll position, player state and current track even if the
        // process is then killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on each show. The title falls back to the
        // no-title string. Artist, album, year, station and description rows are each shown only
        // when their text is non-empty and hidden as heading, line and text otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // After the description is set, the scroll restore is posted to the
                        // scroller so it runs once layout has happened.
                        ScrollView scroller = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller
                                    .post(new ScrollToRunnableTwo(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack; without one, an error runnable is posted
            // instead.
            if (pendingTrack != null) {
                AudioItem audioItem = pendingTrack;
                // When getType().isLiveStream() fails, metadata is read from the track itself. Otherwise the
                // track's status is fetched, unless that value already failed.
                if (!audioItem.getType().isLiveStream()) {
                    // Non-live items read tags: assets through MetadataTask on a file descriptor,
                    // others through RemoteInfoTask on the URI. Live streams use
                    // MetadataFetchTask.
                    pendingTrack = audioItem;
                    TrackInfoCallbackTwo callback = new TrackInfoCallbackTwo(
                            this, audioItem);
                    if (audioItem.isAsset()) {
                        // Read the metadata from the bundled asset.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = audioItem.getUri();
                            AssetFileDescriptor afd = null;
                            // With no playlist yet (a screen recreated while its manager loads) the
                            // fallback runs.
                            if (playlist == null) {
                                // Throwing here sends a missing playlist down the same IOException
                                // fallback as an unreadable asset.
                                throw new IOException("The playlist is not loaded yet");
                            }
                            String rootDir = playlist.getFolder();
                            // Example: folder dir and URI a.mp3 open dir/a.mp3 from the assets; a
                            // null or empty folder opens a.mp3 as it is.
                            if (rootDir != null && !"".equals(rootDir)) {
                                filename = rootDir + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            // On failure the fetch state is cleared before the fallback runnable
                            // is posted, so nothing is saved as pending.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnableTwo(this,
                                        audioItem));
                            }
                        }
                    } else {
                        // Read the metadata from the item's URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                                callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.getUri());
                    }
                } else if (isNewTrackHtml(audioItem.getUri())) {
                    // Fetch the stream's status.
                    pendingTrack = audioItem;
                    TrackLoadCallbackTwo callback =
                            new TrackLoadCallbackTwo(
                                    this, audioItem);
                    MetadataFetchTask infoFetchTask = new MetadataFetchTask(
                            callback);
                    trackInfoTask = infoFetchTask;
                    infoFetchTask.execute(audioItem.getUri());
                } else {
                    // This stream failed before; show the item without stream status.
                    showTrackInfo(audioItem, LoadResult.empty());
                }
            } else {
                // Show a dialog error message.
                if (handler != null) {
                    handler.post(new ShowTrackInfoErrorRunnableTwo(this));
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem playlistModeItem;
                // The submenu entry matching the stored shuffle mode is checked; any mode other
                // than SEQUENTIAL checks the on entry.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    playlistModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    playlistModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem playlistRepeatModeItem = null;

                RepeatMode repeatMode = getRepeatMode();
                // Repeat entries follow the stored mode, with the off entry for OFF and any
                // unlisted value.
                switch (repeatMode) {
                    case OFF:
                        playlistRepeatModeItem =
                                repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        playlistRepeatModeItem =
                                repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        playlistRepeatModeItem =
                                repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        playlistRepeatModeItem =
                                repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (playlistRepeatModeItem != null) {
                    playlistRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited: EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            SherlockActivityLifecycleListener.onRestart();
            PlaylistStatus status =
                    Audio116998_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The list's state is only stored here; onResume applies it, once the list is ready.
        listState = inState.getParcelable("listState");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared so a later resume does not jump back to an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        SherlockActivityLifecycleListener.onResume(this);
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only records that the instance is being retained; the superclass return value is passed
        // through unchanged.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();

    }

    /**
     * Saves the list position, the track info dialog state and the playlist state, which are
     * needed again when the activity is recreated, e.g. after an orientation change.
     *
     * @param outState Where the state is to be saved (a Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is kept in the field as well as the bundle.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", mLastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing and its view exists;
        // otherwise the stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        // Binding and receiver registration are guarded by their fields, so a restart after onStop
        // sets them up again, but a repeated onStart without onStop does not.
        super.onStart();

        SherlockActivityLifecycleListener.onStart(this);
        ShareHelper.refreshActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            int audioType = 0;

            Intent i = new Intent("com.evlevik.djremix.telolet.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", audioType);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        // Create the audio service receiver if it isn't already created.
        if (audioServiceReceiver == null) {
            // All five player actions are registered, including TRACK_CHANGED, though the receiver
            // acts only on state, position, text and error.
            IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio116998$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the set ringtone receiver if it isn't already created.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio116998$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver if it isn't already created.
        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is registered too, but the receiver takes no action on it.
            IntentFilter filter = new IntentFilter(
                    "com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlevik.djremix.telolet.Audio116998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio116998$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bring the playback controls up to date.
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless a save is already running.
        if (playlistExpandable && !Audio116998_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // bindRequested is checked as well, so a bind that has not connected yet is still undone.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect the audio service receiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect the ringtone receiver.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect the playlist manager receiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and the spinner is
        // hidden with its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        SherlockActivityLifecycleListener.onStop(this);
    }
}
