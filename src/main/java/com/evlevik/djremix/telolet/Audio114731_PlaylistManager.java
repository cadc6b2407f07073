/*
 * Handles playlist requests one at a time on the IntentService worker thread and announces each
 * result by broadcast. Loading reads a named file through PlaylistFile, turns it away when it
 * exceeds a maximum age, and keeps the parsed playlist in a static field; expanding and saving
 * work on that field, so they depend on an earlier load or a setCurrentPlaylist call. Every step
 * stores a PlaylistStatus both in a volatile field and in a private preferences file, which
 * readStatus and the is* helpers consult. Cancellation happens in onStartCommand on the main
 * thread through flags the worker tests between steps.
 */
package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio114731_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand on the main thread as soon as it arrives, so it can interrupt work
     * in progress rather than queue behind it.
     */
    private static final String ACTION_CANCEL =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ERROR =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Success broadcasts carry the file name, or the playlist ID after an expand; the action is
     * the only way to tell them apart.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evlevik.djremix.telolet.Audio114731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * These keys lack the Audio114731 segment that the action, broadcast and preference names
     * carry.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long with a one-day default; zero or a negative value disables the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Takes effect only when the expand intent's file name is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * setStatus writes here and readStatus reads here, so the status survives this instance and is
     * readable from any context even when the service is not running.
     */
    private static final String APP_PREFS_NAME = "com.evlevik.djremix.telolet.Audio114731.PlaylistManager";

    private static final String APP_PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError reports its value at the moment of the call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised on the main thread by a cancel intent and tested by the worker after a load and
     * before an expand builds; it is not cleared again within this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Each load and save installs a new one; onStartCommand and onDestroy cancel it by assigning
     * its state field.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;

    /**
     * Static, hence shared across instances and with callers of the get and set methods; only a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio114731_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio114731_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Hands back the parsed playlist only if the file opens, is neither cancelled nor failed, and
     * passes the age test; otherwise null, with status set to STALE, NOT_FOUND or ERROR_LOADING.
     * An opened file that reports cancelled or failed leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Create a new playlist file instance
        playlistFile = new PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Load the playlist from disk
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long ageMillisecs = now - playlistFile.lastModified;
                // Example: a max age of one day (86,400,000 ms) against a file modified 30 hours
                // ago gives an age of 108,000,000 ms, so status becomes STALE and the file is
                // never parsed. A future modification time yields a negative age and is stale too;
                // a max age of 0 bypasses the test.
                if (maxAgeInMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * UNKNOWN when setStatus has never stored a value, else the enum matching the stored name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(APP_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(APP_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio114731_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Bails out with ERROR_SAVING if the playlist is null or the name is null or empty; the error
     * broadcast then holds only the file name, when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The expand path arrives with status EXPANDED, so this is needed there; a SAVING status
        // also makes onDestroy leave playlistFile alone.
        setStatus(PlaylistStatus.SAVING);

        // Create a new playlist file instance and populate it
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            // Save the playlist to disk
            playlistFile.save(this, filename);
            // Only reached when save finished without an IOException, so SAVED and the saved
            // broadcast mean the write completed.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a notification that the playlist has been saved to disk
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting, and callers set status before broadcastError, so the
     * broadcast reports the new value. commit blocks until written, which is acceptable on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status to shared preferences
        SharedPreferences prefs = getSharedPreferences(
                APP_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(APP_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always included; file name and playlist ID appear only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast notification of an error with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and isSaving count EXPANDING, so both report true while an expand is running,
     * since an expand may finish with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only tasks still pending or running are cancelled, so finished ones keep their final state.
     */
    @Override
    public void onDestroy() {
        // Cancel file work unless playlist is currently being saved to disk
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Processes intents one by one on a single worker thread in the order received; null intents
     * and unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Read service parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Without a usable name the load stops with ERROR_LOADING and no file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Load (and parse)
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Tested regardless of loadPlaylist's result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelRequested
                        || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }
                // EXTRA_STATUS explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // if the file reported failure without throwing.
                if (playlist == null) {
                    // Broadcast a notification that the playlist was not
                    // loaded / parsed successfully
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    return;
                }

                // Broadcast a notification that the playlist has been
                // loaded / parsed successfully
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so a receiver can read it straight away via
                // getCurrentPlaylist; status remains FRESH as set by loadPlaylist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read service parameters
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                int filesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionsArrayId = 0;
                int trackTypesArrayId = 0;
                String filename = null;
                boolean saveAfterExpand = false;
                // Resource ID extras that are absent come back as 0.
                if (playlist != null) {
                    playlistId = playlist.getId();
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    descriptionsArrayId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables the save; a null name gets through here and then
                    // makes savePlaylist end with ERROR_SAVING.
                    saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // Since playlistId is still null, the error broadcast has no file name and no
                    // ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // Expand
                Playlist newPlaylist = null;
                // A cancel that arrived before this point skips the build and ends the expand
                // here.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());

                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(playlist
                                .getId(), playlist.getName());
                        if (expander != null) {
                            // Each ID must refer to a string-array resource; otherwise
                            // getStringArray throws Resources.NotFoundException, default 0
                            // included, and it is not caught here.
                            String[] trackFiles = res
                                    .getStringArray(filesArrayId);
                            String[] trackTitles = res
                                    .getStringArray(titlesArrayId);
                            String[] trackDescriptions = res
                                    .getStringArray(descriptionsArrayId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesArrayId);
                            // Builds from the current playlist's items, title, description and
                            // track type plus the four resource arrays; a null result is treated
                            // as ERROR_EXPANDING below.
                            newPlaylist = expander
                                    .setItems(playlist.getItems())
                                    .setTitle(playlist.getTitle())
                                    .setDescription(playlist.getDescription())
                                    .setTrackType(playlist.getTrackType())
                                    .setResources(trackFiles, trackTitles, trackDescriptions,
                                            trackTypes).expand();
                        }
                    }
                }
                // Tested ahead of the null check, so a cancelled expand reports
                // CANCELLED_EXPANDING even if expand produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);

                // Broadcast notification of playlist expanded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Swapped in before the broadcast, which then carries the new playlist's ID.
                setCurrentPlaylist(newPlaylist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                sendBroadcast(broadcastIntent);

                // Save the expanded playlist to disk
                if (saveAfterExpand) {
                    // Runs after the expanded broadcast on the same thread, so status goes
                    // EXPANDED, SAVING, then SAVED or ERROR_SAVING, with a separate broadcast for
                    // the save.
                    savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Read service parameters
                final Playlist playlist = getCurrentPlaylist();
                // Saves whatever playlist is current, set by the last successful load or expand or
                // by setCurrentPlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stopSelf afterwards requests the service to stop, which leads to onDestroy.
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent; a cancel intent is queued too but no branch there
        // matches it.
        return super.onStartCommand(intent, flags, startId);
    }

}
