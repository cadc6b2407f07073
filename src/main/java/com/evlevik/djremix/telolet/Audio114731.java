/*
 * Drives a list screen for one fixed set of tracks. It builds or loads the playlist, binds to the
 * audio service, and mirrors playback in the play/pause buttons, a seek bar, time labels and a
 * title line. An expandable playlist is requested from a separate playlist manager service by
 * intent, and the manager receiver later replaces the shared playlist field. Otherwise onCreate
 * builds the playlist directly. Buttons, list taps and menus become intents to the audio, cache or
 * ringtone services, while the receiver classes update the views through package-private fields
 * and methods. Shuffle and repeat modes live in shared preferences; onStart binds and registers
 * the receivers, and onStop reverses both.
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
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat controls that
 * onCreate wires up.
 */
public class Audio114731 extends SherlockListActivity implements View.OnClickListener
{

    /**
     * -1 means unset. onCreate replaces it with the default theme id, which then selects the
     * action bar styling and the fallback share title.
     */
    int themeId = -1;

    /**
     * Tracks behind the list, shared with the receivers. For an expandable playlist it stays null
     * until the playlist manager reports a load or an expansion.
     */
    Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask loadTask;

    private Audio114731$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * While set, the next refreshList call with both a playlist and a service may start track 0,
     * and then clears the flag. onCreate resets it to false.
     */
    boolean needsSelectionRestore;

    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * Refresh action from the options menu. It is null before the menu exists and when the refresh
     * action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
     * the spinner once the item exists. It is also saved with the instance state.
     */
    private boolean progressPending;

    /**
     * List scroll state held from onRestoreInstanceState until onResume applies it.
     */
    private Parcelable listState;

    /**
     * Content of track info dialog 2, inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of that dialog, saved only while it is showing and restored in onCreate.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * isNewTrack treats a URI equal to this value as already fetched, so preparing dialog 3 for
     * that stream posts an empty result instead of fetching again.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Item whose details dialog 3 is gathering. It is set before the dialog opens and cleared when
     * a result is posted or the asset cannot be opened. It is also saved, so a recreated screen
     * knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts shown by dialog 2; a null or empty one hides its heading, divider and text view.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Found lazily by setCurrentTime; the service receiver also uses it to reshow the label after
     * stopping the ticker.
     */
    TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. The receiver
     * compares it with the no-track string, and it survives recreation.
     */
    String statusText;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop.
     */
    SeekBar seekBar;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    boolean cacheServiceBound = false;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused for all showToast messages, created on first use.
     */
    private Toast statusToast = null;

    /**
     * onStop unbinds when either flag is set and clears both. onStart binds only while both are
     * false.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    AudioCacheService cacheService;

    /**
     * Whether the track resources need the playlist manager. It decides how onCreate gets the
     * playlist, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false, the action is removed.
     */
    private boolean needRefreshAction;

    /**
     * Added to each list row position to get its playlist index in clicks and context menus.
     */
    private int listOffset;

    /**
     * Each of these switches one context menu entry or the share action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    boolean blinkVisible = false;
    /**
     * Created with the activity, so tasks posted to it run on the main thread; track info results
     * reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by every instance; onCreate asks it whether the action bar home button should act as
     * up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    AudioService audioService;
    private Audio114731$AudioServiceReceiver audioServiceReceiver;
    private Audio114731$SetRingtoneReceiver setRingtoneReceiver;
    private static boolean defaultFlagG = true;
    /**
     * Lookup running for dialog 3. It is cancelled in onDestroy and cleared by postTrackInfo or by
     * a failed asset open.
     */
    TrackInfoTask trackInfoTask;
    AudioCacheStore cacheStore;

    /**
     * Connection used for every bind and unbind of the audio service in onStart, playTrack and
     * onStop.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    /**
     * The service receiver starts this on pause, and stops it while preparing, playing or stopped.
     */
    AutoHideController progressTicker = new AutoHideController(new BlinkIndicatorTask2(
            this));

    /**
     * Posted one second ahead by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateTask2(
            this);

    /**
     * Builds share text for one item and passes it into the listening_to string. The title comes
     * first, then the non-empty artist, album and genre in parentheses separated by commas, then
     * the URI when the item has a shareable one. For example, title T, artist A and genre G with
     * no album gives "T (A, G)". Without a title, only the URI is used, shareable or not. A null
     * item gives an empty argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String s = "";

        if ((item != null)) {
            String title = item.getTitle();
            if ((title != null && title.length() > 0)) {
                s = title;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String genre = item.getGenre();

                boolean hasArt = artist != null && artist.length() > 0;
                boolean hasAlb = album != null && album.length() > 0;
                boolean hasGen = genre != null && genre.length() > 0;

                // Artist leads when present, otherwise album, otherwise genre, so the text inside
                // the parentheses never starts with a comma.
                if ((hasArt || hasAlb || hasGen)) {
                    s += (" (");
                    if (hasArt) {
                        s += (artist);
                        if (hasAlb) {
                            s += (", " + album);
                        }
                        if (hasGen) {
                            s += (", " + genre);
                        }
                    } else {
                        if (hasAlb) {
                            s += (album);
                            if (hasGen) {
                                s += (", " + genre);
                            }
                        } else {
                            if (hasGen) {
                                s += (genre);
                            }
                        }
                    }

                    s += (")");
                }

                if (item.hasShareableUri()) {
                    if ((s.length() > 0)) {
                        s += (" ");
                    }

                    String uri = item.getUri();
                    s += (uri);
                }

            } else {
                String uri = item.getUri();
                s = (uri != null && uri.length() > 0 ? item.getUri() : "");
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Sends one track to the ringtone service as a ringtone, notification or alarm sound, where
     * type is a RingtoneManager constant. Each failed check shows its own long toast: no mounted
     * external storage, no playlist, an index outside the playlist or no item there, a live
     * stream, or a ringtone on a device without phone service. A type outside the three constants
     * makes the toasts that name the type throw, through getSoundTypeName.
     */
    private void setAsSound(int idx, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (type == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist's folder and the sound
                            // type.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            i.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service, by intent, to load the playlist stored in
     * Audio114731_playlist.json with the given maximum age. onCreate passes 0 when track info was
     * showing or pending and 86400000 otherwise; onRestart always passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        final Intent i = new Intent("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.LOAD", null, this, Audio114731_PlaylistManager.class);
        i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114731_playlist.json");
        i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and otherwise
     * swapping the adapter's playlist. It then restores the row and pixel offset that
     * saveListPosition stored, or row 0 at offset 0 when none is stored. A null list view makes it
     * do nothing.
     */
    void refreshList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_audio114731));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Starts track 0 only when the service reports its first start, or is stopped while
            // holding another playlist. Either way the flag is cleared, so this happens at most
            // once per request.
            if (needsSelectionRestore && (playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());


                if (audioService.isFirstStart() || (audioService.isStopped() && !isThisPlaylist)) {
                    playTrack(0);
                }
                needsSelectionRestore = false;
            }
        }
    }


    /**
     * Fills the dialog 2 fields from the item and the stream metadata; item must not be null. With
     * no result or the empty result, the title is the item's title and the stream block is empty.
     * Otherwise a non-empty song title follows the item title after two line separators. The block
     * then lists online or offline (a non-zero status means online), current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always blanked, so their
     * sections stay hidden.
     */
    void setTrackInfo(AudioItem item, LoadResult info) {
        if ((info == null) || (info == LoadResult.empty())) {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        } else {
            String delim = System.getProperty("line.separator");

            if ((info.getSongTitle().length() > 0)) {
                trackInfoTitle = item.getTitle() + delim + delim + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + delim + getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + delim + getString(R.string.metadata_max_listeners, info.getMaxListeners()) + delim + getString(R.string.metadata_bitrate, info.getBitrate());
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running lookup and the pending item before posting ShowPlaybackTask with the
     * result, so a state save after this no longer records a lookup in progress.
     */
    void postTrackInfo(AudioItem item, LoadResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new ShowPlaybackTask(this, item, info));
        }
    }

    /**
     * Shows the shuffle indicator for a mode, where any mode other than SHUFFLE gets the off icon.
     * A null mode throws when the switch reads it.
     */
    void updateShuffleIcon(PlaylistMode mode) {
        ImageView ind = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, shuffling each one
     * when the mode is SHUFFLE. It then updates the icon, stores the mode name under PLAYLIST_MODE
     * and shows msg when it is non-empty.
     */
    private void applyShuffleMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null) {
            svcList.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                boolean listEmpty = playlist == null;
                // When both references are the same instance, that list was already shuffled above
                // and is not shuffled a second time. With no local playlist, the service's list is
                // always shuffled.
                if (listEmpty || !svcList.isSameInstance(playlist)) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows the repeat indicator; OFF and any mode outside the three cases get the off icon.
     */
    void updateRepeatIcon(RepeatMode mode) {
        ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            switch (mode) {
                default:
                case OFF:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the screen's playlist, then updates the icon,
     * stores the name under REPEAT_MODE and shows msg when it is non-empty. Unlike shuffle, the
     * mode goes to the service itself rather than to the service's playlist.
     */
    private void applyRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows one of play and pause: pause only while isPlaying is true and the service holds this
     * screen's playlist. For example, while the service plays another playlist, play stays
     * visible. A button the layout lacks is skipped.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
     * True only when a cache service is set, the URI is non-empty and the file at the path the
     * service gives for that URI exists.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null URI that differs from lastTrackInfoHtml; a null URI is never new.
     */
    boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * Makes pos the current index, hands this playlist to the service and asks the service to play
     * that index with auto resume off. pos indexes the adapter, which must already be set because
     * it is used without a null check. Without a connected service nothing is sent. If the service
     * is connected but not marked bound, the screen binds again; otherwise it refreshes the seek
     * bar.
     */
    void playTrack(int pos) {

        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(pos);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.onPlaylistChanged();

                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", pos);

                startService(i);
                // Dropping the view makes updateSeekBar, which takes the title from the service
                // only while this field is null, show the new track's title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Brings p in line with the service before handing it over. If the service's list differs from
     * the screen's playlist and does not match p, the method returns without handing p over.
     * Otherwise the service's current index is kept when its item is the service's current item.
     * If not, the current item is searched for in p, first as an item and then by URI. For
     * example, with service index 4 not current and the current item at 2 in p, p's index becomes
     * 2. A result of -1 leaves p's index alone.
     */
    void syncPlaylistWithService(Playlist p) {
        if ((audioService != null) && (p != null)) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();

                // The comparison uses the playlist field, not p; when the manager receiver calls
                // this method, the two are the same object.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.matches(p)) {
                        return;
                    }
                    int svcIndex = svcList.getCurrentIndex();
                    boolean isSameTrack = (svcIndex != -1)
                            && AudioItem.isSameItem(svcList.getItem(svcIndex), audioService.getCurrentItem());

                    if (!isSameTrack) {
                        svcIndex = -1;
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            svcIndex = p.indexOf(curItem);
                            if (svcIndex == -1) {
                                svcIndex = p.indexOf(curItem.getUri());
                            }
                        }
                    }
                    if (p.isValidIndex(svcIndex)) {
                        p.setCurrentIndex(svcIndex);
                    }
                }

                // Copies the service's playback state into p, so rows drawn from p show it.
                p.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist, so p is handed over and announced as
            // changed.
            audioService.setPlaylist(p);
            audioService.onPlaylistChanged();
        }
    }



    /**
     * Ignores null or empty text. Otherwise the one toast is reused, so a new message replaces the
     * text of the current one.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Finds the total time view lazily and skips the update when the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) { 
            totalTimeView.setText(time);
        }
    }

    /**
     * Names the sound type for toasts; any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed time label.
     */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds a playlist without tracks that carries the path, the stored modes and this class as
     * owner. It parks that playlist as the manager's current playlist and sends EXPAND with the
     * ids of the four track resource arrays, the file name and a request to save once expanded.
     * The spinner stays until the manager receiver hides it on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING. If the builder returns null, a toast is shown and the existing playlist is
     * redrawn.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio114731_PlaylistManager.class);

        Playlist pl = new PlaylistBuilder(this)
                .setPath("Audio114731/playlist_567736_495624_114731")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();

        if (pl != null) {
            Audio114731_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio114731_track_files);
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio114731_track_titles);
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio114731_track_descriptions);
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio114731_track_types);
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME",
                    "Audio114731_playlist.json");
            intent.putExtra(
                    "com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG
            ).show();

            refreshList(getListView());
        }
    }

    /**
     * Records the text in statusText even when the title view is absent, then sets it on the view,
     * which is found lazily.
     */
    final void setTrackTitle(String text) {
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
     * The stored name defaults to OFF, so result is null only when getSharedPreferences returns
     * null. In that case the playlist, then the service, then OFF are tried in that order. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its top offset in pixels in this activity's own
     * preferences, for refreshList to restore. When a playlist exists, it also stores the
     * playlist's state name and current index. For example, row 5 scrolled 12 px above the list's
     * top is stored as 5 and -12. With no child view, the offset stored is 0.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);

                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * True only when both references exist and the service's playlist matches this one. The prev
     * and next buttons, the button states, the seek bar and every audio service broadcast depend
     * on it.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // True when the phone type is known to be something other than "none", or cannot be checked.
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds a plain-text send intent for the share action. With a prepared service, it uses the
     * now-playing text (unless empty or the no-track string), followed by the current item's
     * shareable URI. Otherwise it uses the screen's current item through buildTrackLabel. If both
     * give nothing, the theme's share title fills the listening_to string.
     */
    private Intent buildShareIntent() {
        String s = "";

        if ((audioService != null) && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if ((trackName != null) && (trackName.length() > 0)
                    && !trackName.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, trackName);
            }

            AudioItem cur = audioService.getCurrentItem();
            if ((cur != null) && cur.hasShareableUri()) {
                if (s.length() > 0) {
                    s += " ";
                }

                String uri = cur.getUri();
                s += uri;
            }
        } else {
            // An index of -1 means no current track, so the text stays empty and the theme
            // fallback applies.
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                s = buildTrackLabel(playlist.getCurrentItem());
            }
        }

        if (s.length() == 0) {
            String theme = ShareHelper.getShareTitle(this, themeId);
            s = getString(R.string.listening_to, theme);
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, s);

        return intent;
    }

    /**
     * Puts the spinner in the refresh action, or records the request when the menu item does not
     * exist yet.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Refreshes the seek bar, times and buttons from the service; the bar is disabled unless the
     * service holds this playlist. When the service is prepared, the bar's maximum is the duration
     * and its progress is the position, so position 90000 of duration 180000 puts the thumb in the
     * middle. A position or duration of -1 shows 0:00. While playing, progressRunnable is posted
     * one second later. Before preparation the bar sits at 0.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Only a screen that has dropped its title view, as playTrack and onStop do,
                    // takes the title from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(
                        this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Parks this playlist in the manager's static holder before sending SAVE, because the intent
     * carries only the file name.
     */
    final void savePlaylist() {
        Intent i = new Intent("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.SAVE", null, this, Audio114731_PlaylistManager.class);
        i.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114731_playlist.json");
        Audio114731_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    @Override
    public void onBackPressed() {
        SherlockActivityLifecycleListener.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Maps control ids to actions. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go to the service only while it holds this playlist; otherwise they move the local index and
     * redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.onPlaylistChanged();

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", index);
                    // The player type is sent as 0, as in the bind intent in onStart, rather than
                    // the playerType field.
                    i.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);

                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(TrackChangeReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    applyShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                switch (getRepeatMode()) {
                    case OFF: {
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position, as onCreateContextMenu adds it, and the group id picks the
     * action; listOffset turns the position into a playlist index. Every listed group returns true
     * even when its switch is off or a check fails, so the item is not passed on. Other groups,
     * and an id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;

        final int position = item.getItemId();
        if (position != -1) {
            int index = listOffset + position;

            switch (item.getGroupId()) {
                case 1: {
                    result = true;
                    if (ringtoneMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    result = true;
                    if (notificationMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    result = true;
                    if (alarmMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Shares the label of that row's item rather than the playing track; an empty
                // label falls back to the theme's share title.
                case 4: {
                    result = true;
                    if (shareMenuEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String s = buildTrackLabel(audioItem);

                                if (s.length() == 0) {
                                    String theme = ShareHelper.getShareTitle(this, themeId);
                                    s = getString(R.string.listening_to, theme);
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }

                    break;
                }
                // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6: {
                    result = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 11 and 12 download a cacheable item that is not a live stream; 11 asks
                // for autoplay and 12 does not. Without a cache service, the request is sent by
                // intent.
                case 11: {
                    result = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent download = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                                    download.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
                                    startService(download);
                                }
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    result = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent download = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem
                                            .getUri());
                                    download.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs a cache service; no intent is sent in its place.
                case 13: {
                    result = true;

                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: {
                    result = true;

                    playTrack(index);
                    break;
                }
                case 15: {
                    result = true;

                    playTrack(index);
                    break;
                }
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds; for any other row nothing is sent.
                case 16: {
                    result = true;

                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    Playlist svcList = audioService.getPlaylist();
                    boolean isSameList = playlist.matches(svcList);
                    if (isSameList && playlist.isCurrentIndex(index)) {
                        audioService.onPlaylistChanged();
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(i);
                    }

                    break;
                }
                case 17: {
                    result = true;

                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    Playlist svcList = audioService.getPlaylist();
                    boolean isSameList = playlist.matches(svcList);
                    if (isSameList && playlist.isCurrentIndex(index)) {
                        audioService.onPlaylistChanged();
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }

                    break;
                }
                case 18: {
                    result = true;

                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }
                    // For the current track of the service's playlist, the service goes back to
                    // position 0 and setProgress is called. For any other track only setProgress is
                    // called. The list is redrawn unless neither applied.
                    boolean refresh = true;

                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.onPlaylistChanged();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(index), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(index), 0);
                        } else {

                            refresh = false;
                        }
                    }
                    if (refresh) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                // Deletes the item's cached file, directly or by intent when no cache service is
                // set.
                case 19: {
                    result = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            } else {

                                Intent delete = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", audioItem.getUri());
                                startService(delete);
                            }
                        }
                    }

                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflates the player controls into the stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);

            View v = musicStub.inflate();
            if (v == null) {
                musicStub.setVisibility(View.GONE);
            } else {
                TextView titleTv = (TextView) v.findViewById(R.id.track_title);
                if (titleTv != null) {
                    // A colour the parser rejects is ignored, leaving the title with its layout
                    // colour.
                    try {
                        titleTv.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Every control present in the layout gets this activity as click listener; absent ones
        // are skipped.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        final View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ShareHelper.getDefaultThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final boolean shouldUseHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ShareHelper.setHomeButton(actionBar, false, shouldUseHomeAsUp);
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView lv = getListView();
        // Long presses on rows then build their menu in onCreateContextMenu.
        registerForContextMenu(lv);


        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio114731_background_image);
        }

        final View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoPending;
        // A recreated screen gets back its dialog texts, title, spinner request and playlist
        // flags. A lookup counts as pending when an item was being looked up or dialog 2 was
        // showing.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies the title through setTrackTitle, which also rebuilds the menu so the
                // share intent matches.
                setTrackTitle(statusText); 
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        needsSelectionRestore = false;

        // When the manager is idle, an expandable playlist is loaded through the manager.
        // Otherwise the playlist is built right here from the four track arrays and shown. The
        // maximum age 86400000 ms is 24 hours; 0 is passed when track info was showing or pending.
        if (!Audio114731_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio114731_track_types,
                    R.array.Audio114731_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setPath("Audio114731/playlist_567736_495624_114731")
                        .setTracks(
                                this,
                                R.array.Audio114731_track_files,
                                R.array.Audio114731_track_titles,
                                R.array.Audio114731_track_descriptions,
                                R.array.Audio114731_track_types)

                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName()).build();

                refreshList(lv);
            }
        } else {
            // While the manager is busy, the screen waits for its broadcast. Only a fresh start
            // works out the flags again, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio114731_track_types,
                        R.array.Audio114731_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio114731_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout sl = (LinearLayout) findViewById(R.id.contentLayout);
        SherlockActivityLifecycleListener.onCreate(this, sl);
        ActivityInitializer.initialize(this);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Builds the long-press menu for a row when its playlist index is valid. Item ids hold the row
     * position, not the index, so onContextItemSelected adds listOffset itself. The info entry
     * needs an item and the ringtone entry needs phone service; the others follow their switches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // menuInfo is cast without a check, so this expects a long press on the list registered in
        // onCreate.
        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = mi.position + listOffset;

        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(6, mi.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, mi.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, mi.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, mi.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, mi.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialogs by id: 0 the about box, 2 the track info view, and 3 an indeterminate
     * progress dialog while details are fetched. onPrepareDialog fills dialog 2 and starts the
     * work for dialog 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0: {

                dialog = AboutDialogFactory.create(this);
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClickResetListener2(
                                this))
                        .setOnCancelListener(new CancelResetListener2(
                                this))
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTaskListener22(
                        this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Rebuilt after each setTrackTitle, so the share provider gets a fresh intent from
     * buildShareIntent each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    final String shareHistoryFileName = "share_history.xml";
                    shareProvider.setShareHistoryFileName(shareHistoryFileName);

                    final Intent intent = buildShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // A spinner requested before the menu existed is shown now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running lookup, drops the service reference and clears the background drawables,
     * so the view no longer holds the image.
     */
    @Override
    protected void onDestroy() {
        SherlockActivityLifecycleListener.onDestroy(this);
        super.onDestroy();



        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;


        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A negative index, possible only with a negative offset, is not played; the superclass still
     * sees the click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }


    /**
     * Stop, refresh, share, current-track and repeat choices (when a playlist exists) return true.
     * The shuffle choices leave result false, so the item is still offered to ShareHelper and then
     * to the superclass. Repeat choices do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                result = true;
                // The position is saved first, so refreshList can restore it after the expansion.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.share:
                result = true;
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        SherlockActivityLifecycleListener.onPause(this);
        super.onPause();

        saveListPosition();
        retainingConfiguration = false;

    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Dialog 3
     * starts fetching details for pendingTrackItem: stream metadata for live streams, metadata
     * from the asset file for bundled items, or a remote lookup otherwise, each reporting through
     * a callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    View heading;
                    View line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title text; the other sections hide instead.
                        if ((trackInfoTitle != null && trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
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
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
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
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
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
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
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
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new ScrollToPositionTask2(this, sv));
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
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final boolean isStream = item.getType().isLiveStream();
                if (isStream) {
                    // A stream URI already fetched, judged by lastTrackInfoHtml, gets the empty
                    // result instead of a new fetch.
                    final boolean doLoad = isNewTrack(item.getUri());
                    if (doLoad) {
                        pendingTrackItem = item;

                        TrackCallbackAdapter2 callback = new TrackCallbackAdapter2(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.getUri());
                    } else {
                        final LoadResult info = LoadResult.empty();
                        postTrackInfo(item, info);
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback22 callback = new TrackInfoCallback22(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;

                        try {
                            AssetFileDescriptor afdes = null;
                            String url = item.getUri(); 
                            // With no playlist yet (a screen recreated while its manager loads) the
                            // fallback runs.
                            if (playlist == null) {
                                throw new IOException("The playlist is not loaded yet");
                            }
                            String folder = playlist.getFolder();

                            // A non-empty folder is prefixed, so folder f and URI t.mp3 open
                            // f/t.mp3 from the assets.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            afdes = getAssets().openFd(url);
                            metadataTask.execute(new AssetFileDescriptor[] { afdes });
                        } catch (IOException ex) {


                            // Any failure to open the asset ends the lookup and posts
                            // ShowTrackInfoTask2 with the item alone.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask2(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, an error toast task is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToastTask2(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smi = menu.findItem(R.id.shuffle_mode);
        if (smi != null) {
            SubMenu ssm = smi.getSubMenu();
            if (ssm != null) {
                MenuItem ssmi = ssm.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (ssmi != null) {

                    ssmi.setChecked(true);
                }
            }
        }


        MenuItem rmm = menu.findItem(R.id.repeat_mode);
        if (rmm != null) {
            SubMenu rsm = rmm.getSubMenu();
            if (rsm != null) {
                MenuItem rsmi = null;

                switch (getRepeatMode()) {
                    default:
                    case OFF: {
                        rsmi = rsm.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        rsmi = rsm.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        rsmi = rsm.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (rsmi != null) {
                    rsmi.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies only to an expandable playlist. The manager's saved status decides whether to expand
     * it again (EXPANDED) or reload it with a 24-hour maximum age (SAVED); any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            SherlockActivityLifecycleListener.onRestart();

            final PlaylistStatus status = Audio114731_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Held for onResume, which applies it once and then drops it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        SherlockActivityLifecycleListener.onResume(this);
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the pending lookup item, the dialog texts and scroll offset, the
     * spinner request, the playlist flags and the title text for onCreate to restore. The scroll
     * offset is read only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reconnects the screen. It re-reads the player type, binds the audio service unless a bind is
     * already made or requested, registers each of the three receivers not yet registered, and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SherlockActivityLifecycleListener.onStart(this);

        ShareHelper.refreshActionBar(getSupportActionBar(), themeId);


        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.evlevik.djremix.telolet.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio114731$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }

        } 
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio114731$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio114731$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving, and
     * the bind is released. All three receivers are unregistered, and the title view and seek bar
     * are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (playlistExpandable) {
            final boolean saving = Audio114731_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        SherlockActivityLifecycleListener.onStop(this);
    }
}
