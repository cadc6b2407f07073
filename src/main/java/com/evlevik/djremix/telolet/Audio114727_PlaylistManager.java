/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file and rejects
 * one older than a maximum age. EXPAND builds a new playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. Each result is sent as a
 * broadcast, and every status change is committed to a private SharedPreferences file, so the
 * static readStatus, isLoading, isSaving and isExpanding queries work from any component. The
 * static loadedPlaylist ties the jobs together: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it, so an expand or save needs an earlier load or setLoadedPlaylist. A CANCEL intent acts
 * immediately in onStartCommand on the main thread, through the volatile flag and the volatile
 * loader and expander references the worker thread is using.
 */
package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114727_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist; null until a load or expand succeeds or setLoadedPlaylist assigns it.
     */
    static private Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to mark it cancelled; it holds the reader during LOAD and the writer
     * during SAVE.
     */
    private volatile PlaylistFile loader;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * so setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Returns the parsed playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age test. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status left at LOADING on a cancel or failure without an exception.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A playlist older than maxAge (or dated in the future) counts as stale.
                    long age = now - loader.lastModified;
                    // With the default maxAge of 86400000 ms (24 hours), a file modified 25 hours
                    // earlier has age 90000000, so it is STALE and is not read; a maxAge of 0 or
                    // less disables the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH only after readPlaylist returns; an IOException
                        // from it leads to ERROR_LOADING instead.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, or UNKNOWN when nothing is stored yet; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.evlevik.djremix.telolet.Audio114727.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) { Audio114727_PlaylistManager.loadedPlaylist = loadedPlaylist; }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (!((playlist == null) || (fileName == null) || ("".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a writer for this playlist; since onDestroy skips
            // cancelling the loader while status is SAVING, this write is left to finish.
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(response);

                // Returning here skips the error path below, which is reached both by invalid
                // input and by a caught IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory field and persists the name with commit, which writes synchronously,
     * so a receiver of the broadcast that follows sees the new status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.evlevik.djremix.telolet.Audio114727.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as its reason; the file name and playlist
     * id extras are added only when non-null, so receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(response);
    }

    public Audio114727_PlaylistManager() {
        super("Audio114727_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader still pending or running is marked cancelled unless a save is in progress, so a
     * write is not cut off; an active expander is always cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, that is 24 hours; a caller can pass 0 to
                // accept a file of any age.
                long maxAgeMilliseconds = intent.getLongExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // A CANCEL handled in onStartCommand while loadPlaylist ran appears here
                    // through the flag or the loader state, and it takes precedence over any
                    // result.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(response);
                            }
                        } else {
                            // Not loaded and not cancelled: the STATUS extra tells STALE,
                            // NOT_FOUND and ERROR_LOADING apart, or holds LOADING when the loader
                            // stopped without an exception.
                            Intent response = new Intent();
                            response.setAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS", status.name());
                            response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(response);
                        }
                    }
                }
            } else if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is whatever the last load, expand or setLoadedPlaylist left; with
                // none, the expand fails with ERROR_EXPANDING and an error broadcast whose only
                // extra is the status.
                Playlist templatePlaylist = loadedPlaylist;
                if (templatePlaylist != null) {
                    String templatePlaylistId = templatePlaylist.getId();
                    // All four ids are required: getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, such as the default 0.
                    int filesResId = intent.getIntExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFileName = intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(expandedFileName)) &&
                            (intent.getBooleanExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    Playlist playlist = null;
                    // A cancel received before this point stops the job before any resources are
                    // read, and the early return leaves loadedPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.getId());
                        return;
                    } else {
                        if (templatePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand() runs, so a
                                // CANCEL arriving on the main thread can cancel it mid-expansion.
                                expander = new PlaylistExpander(templatePlaylist.getId(), templatePlaylist.getName());
                                if (expander != null) {
                                    String[] fileList = resources.getStringArray(filesResId);
                                    String[] titleList = resources.getStringArray(titlesResId);
                                    String[] descriptionList = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeList = resources.getStringArray(trackTypesResId);

                                    // The template's items, title, description and track type are
                                    // carried over and combined with the four resource arrays by
                                    // expand(); a null result is treated as an error below.
                                    playlist = (expander
                                            .setItems(templatePlaylist.getItems())
                                            .setTitle(templatePlaylist.getTitle())
                                            .setDescription(templatePlaylist.getDescription())
                                            .setTrackType(templatePlaylist.getTrackType())
                                            .setResources(fileList, titleList, descriptionList, trackTypeList)
                                            .expand());
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a result from a cancelled expander is
                    // discarded and loadedPlaylist keeps the template.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as loadedPlaylist, so a
                            // later SAVE or EXPAND operates on it.
                            loadedPlaylist = playlist;
                            response.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(response);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before its file is written, and status then moves on to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared loadedPlaylist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME"));
            } else if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier job is still busy on the worker thread instead of waiting its turn.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is volatile, so the worker thread sees it at its next check in
                // onHandleIntent.
                cancelled = true;
                if (loader != null) { loader.state = TaskState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // stopSelf ends the service and leads to onDestroy, which runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
