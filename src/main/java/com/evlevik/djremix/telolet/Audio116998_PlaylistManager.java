/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. onHandleIntent picks a path from the intent action:
 * loadPlaylist, a PlaylistExpander, or savePlaylist. Every step goes through setStatus, which
 * keeps the status field and a SharedPreferences entry in step, so other components can poll
 * progress through readStatus and the isX helpers. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so those requests only have something to act on after a
 * successful LOAD or EXPAND, or a call to setCurrentPlaylist. Cancellation arrives in
 * onStartCommand on the main thread and is checked between steps through a volatile flag and the
 * store and expander states.
 */
package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio116998_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name of this service; the EXTRA_ keys below do not
     * include it.
     */
    public static final String IFACE = "com.evlevik.djremix.telolet.Audio116998.PlaylistManager";

    public static final String ACTION_SAVE = IFACE + ".action.SAVE";
    public static final String ACTION_LOAD = IFACE + ".action.LOAD";
    public static final String ACTION_EXPAND = IFACE + ".action.EXPAND";
    public static final String ACTION_CANCEL = IFACE + ".action.CANCEL";

    /**
     * FILENAME goes in with LOAD, EXPAND and SAVE, and comes back in the LOADED, NOT_LOADED and
     * SAVED broadcasts and in some ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long. When it is absent, LOAD uses 86400000 ms, which is 24 hours; a value of 0 or
     * less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only read when EXTRA_FILENAME is not the empty string; a missing filename still lets it
     * through.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * NOT_LOADED carries EXTRA_STATUS, so a listener can tell STALE, NOT_FOUND and ERROR_LOADING
     * apart; ERROR carries the status plus the filename or playlist id when known.
     */
    public static final String BCAST_PLAYLIST_LOADED = IFACE + ".broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = IFACE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = IFACE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = IFACE + ".broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = IFACE + ".broadcast.ERROR";

    /**
     * Last value given to setStatus; broadcasts copy it into EXTRA_STATUS and onDestroy checks it.
     * It is volatile because the worker writes it while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * PlaylistFile of the latest load or save, replaced by each one; onStartCommand and onDestroy
     * mark it cancelled from the main thread.
     */
    private volatile PlaylistFile store;
    /**
     * Created anew by each EXPAND that has a current playlist, and read afterwards to detect
     * cancellation.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL request sets this, and nothing clears it, so afterwards every LOAD with a
     * filename and every EXPAND with a current playlist handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    // FIXME: singleton!
    private static Playlist currentPlaylist;

    /**
     * Returns the static playlist shared by every instance; it stays null until a successful LOAD
     * or EXPAND or a call to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Needs only a context, so callers can poll without a running service; the preferences name
     * must match the one in setStatus. Returns UNKNOWN when no status was stored; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        String fname = "com.evlevik.djremix.telolet.Audio116998.PlaylistManager";
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        // Get the SharedPreferences holding the last stored status
        SharedPreferences sp = cw.getSharedPreferences(fname, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(name);
        }
        return retval;
    }

    /**
     * EXPANDING also counts as saving, because an EXPAND can end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts here, so isLoading and isSaving are both true while an expansion runs.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Seeds the playlist that EXPAND and SAVE act on, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio116998_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio116998_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cleanly shutdown the PlaylistFile instance.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // This runs only when status is not SAVING, so a running save is never marked
            // cancelled; any other pending or running store gets its state field set directly.
            store.state = TaskState.CANCELLED;
        }
        // Any expansion that is still pending or running is asked to stop as well.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request that
        // the worker is still handling instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still handed to the superclass and queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        // The assumption for this methods (and the methods it calls) is that if it is being
        // called, it is not already in use.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored before any check, so isLoading is true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the blocking load, against three sources: the service flag,
                    // the store marked by onStartCommand or onDestroy, and an expander left from
                    // an earlier EXPAND.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(BCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets it; status stays as loadPlaylist
                                // left it, normally FRESH.
                                currentPlaylist = playlist;
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null. EXTRA_STATUS holds what it
                            // left, for example STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
                            // the store failed without throwing.
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Takes the shared playlist once, so the whole expansion works on one object even
                // if setCurrentPlaylist is called meanwhile.
                final Playlist p = currentPlaylist;
                boolean bSaveAfterExpanding = false;
                String filename = null;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.getId();
                    // Each id defaults to 0 when absent; they name the string-array resources read
                    // below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the flag can be true without a
                    // filename, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        bSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any expander exists, so a cancel that came in earlier skips
                    // the resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        return;
                    } else if (p != null) {
                        // Fetch the String[] arrays from the resources.
                        Resources res = getResources();
                        if (res != null) {

                            // A new expander per request, kept in the field so CANCEL and
                            // onDestroy can reach it while expand() runs.
                            expander = new PlaylistExpander(p.getId(), p.getName());
                            playlist = null;

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the items, title, description and track type of the
                                // current playlist, adds the four resource arrays, and builds the
                                // result with expand().
                                playlist = expander
                                        .setItems(p.getItems())
                                        .setTitle(p.getTitle())
                                        .setDescription(p.getDescription())
                                        .setTrackType(p.getTrackType())
                                        .setResources(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        } else {
                            playlist = null;
                        }

                    }
                } else {
                    playlist = null;
                }

                // The outcome is picked in this order: no current playlist, expander cancelled, a
                // result, otherwise an error. A cancelled expander wins even when expand()
                // returned a playlist.
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(bcast);
                    }
                    // Runs after the EXPANDED broadcast in the same worker call, so the status
                    // goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (bSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist retval = null;

        // A new store for each load, kept in the field so onStartCommand can mark it cancelled
        // while open runs.
        store = new PlaylistFile();

        if (store != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: now 100000 and lastModified 40000 give an age of 60000; with a
                    // maximum of 50000 the result is STALE and null, and with 0 the file is read
                    // anyway. A negative age is stale unless the check is off.
                    long age = now - store.lastModified;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        retval = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one; otherwise a missing file
                // would be reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Bad input is reported at once, and the store field keeps its earlier value.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new store, replacing any store kept from an earlier load.
            store = new PlaylistFile(playlist);

            try {
                if (store != null) {
                    store.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver calling readStatus sees
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcast);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then writes the name with commit(), which blocks until the write
     * ends. Callers set the status before broadcastError, because that method reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        String fname = "com.evlevik.djremix.telolet.Audio116998.PlaylistManager";

        // Get a read/write SharedPreferences for users of this app
        SharedPreferences sp = getSharedPreferences(fname, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when they are non-null, so listeners must handle
     * broadcasts that lack them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcast);
    }
}
