/*
 * Handles LOAD, EXPAND and SAVE requests in a queued worker: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a full playlist from four string-array resources, and SAVE writes
 * the playlist to a file. The playlist itself never travels in an intent. Senders put it in the
 * static slot before starting the service, and receivers read it from there after a LOADED or
 * EXPANDED broadcast. setStatus writes each step to one preference key, so other components can
 * query progress through the static status checks without binding.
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

/**
 * Audio114717's playlist manager: runs LOAD, EXPAND and SAVE one at a time on its worker thread,
 * while CANCEL is caught on the main thread in onStartCommand. Every status change is committed to
 * SharedPreferences, where getStatus reads it.
 */
public class Audio114717_PlaylistManager extends IntentService {

	// The playlist loaded, expanded or handed over by the activity; may be null.
	private static Playlist playlist;

	/**
	 * Replaced on each load and save. It is volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker is using it.
	 */
	private volatile PlaylistFile playlistFile;

	/**
	 * Created once per expand and cancelled from the main thread in the same way as playlistFile.
	 */
	private volatile PlaylistExpander expander;

	// Set by CANCEL and never cleared for this instance.
	private volatile boolean cancelled;

	/**
	 * The in-memory copy of the last setStatus value. broadcastError and the NOT_LOADED extra send
	 * this value rather than re-reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * setStatus and getStatus must use the same file name, or every status reads as UNKNOWN.
	 */
	private static final String PREFS_NAME =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager";

	public static final String ACTION_LOAD =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.evlevik.djremix.telolet.Audio114717.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the action and broadcast names, so senders must
	 * copy these strings exactly.
	 */
	private static final String EXTRA_FILENAME =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Unsynchronized static slot shared with the activity. It is written by both the worker and
	 * the caller before startService.
	 */
	static Playlist getPlaylist() { return playlist; }

	static void setPlaylist(Playlist value) { playlist = value; }


	/**
	 * Loads the playlist file if it is not older than maxAgeMillisecs (a non-positive value
	 * disables the age check). Returns null on any failure, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		// A new instance per load lets a CANCEL reach the file that is currently open.
		playlistFile = new PlaylistFile();

		try {

			// Read before opening, so the time spent opening does not add to the file's age.
			long nowMillisecs = System.currentTimeMillis();

			playlistFile.open(this, filename);

			// open can return without throwing after a cancel or a failure. Then nothing is read
			// and the status stays as the caller set it.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

				// Example: now 100000000 and lastModified 20000000 give an age of 80000000. That
				// is within the one-day default of 86400000, so the file is read. A file time in
				// the future gives a negative age, which counts as stale.
				long ageMillisecs = nowMillisecs - playlistFile.lastModified;

				if (!(maxAgeMillisecs > 0) ||
					  ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {

					result = playlistFile.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

				} else {

					setStatus(PlaylistStatus.STALE);
				}
			}

		}
		catch (FileNotFoundException e) {

			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);

		}
		catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}


	// The status last stored by this service; UNKNOWN when none was stored.
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// valueOf throws if the stored name is not a PlaylistStatus constant.
		if (prefs.contains("STATUS")) {

			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// A null filename is still passed to broadcastError, which then leaves out the filename
		// extra.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFile(playlist);

		try {

			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(broadcastIntent);

			// Returning here keeps the error status and broadcast below for the IOException path
			// only.
			return;

		} catch (IOException e) {

			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus value) {

		status = value;

		SharedPreferences.Editor editor = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();

		editor.putString("STATUS", value.name());
		// commit writes synchronously, so a getStatus call right after this sees the new value.
		editor.commit();
	}


	// Sends the current status; call setStatus first.
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers turn this name back into a PlaylistStatus with valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);
	}


	static boolean isExpanding(ContextWrapper ctxWrapper) {

		// Reads the stored preference rather than the instance field, so it works from an activity
		// that has no reference to the service.
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}


	// Loading or expanding.
	static boolean isWorking(ContextWrapper ctxWrapper) {

		PlaylistStatus currentStatus = getStatus(ctxWrapper);

		return (currentStatus == PlaylistStatus.LOADING      ||
				currentStatus == PlaylistStatus.EXPANDING);
	}


	// Saving, or expanding (an expand may end with a save).
	static boolean isSaving(ContextWrapper ctxWrapper) {

		PlaylistStatus currentStatus = getStatus(ctxWrapper);

		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}


	public Audio114717_PlaylistManager() {

		// The name is used for the worker thread. Queued intents are handled one at a time, in
		// arrival order.
		super("Audio114717_PlaylistManager");
	}


	// Cancels a running load (not a save) and a running expansion.
	@Override
	public void onDestroy() {

		// A save in progress is not marked cancelled, so the file being written is left to finish.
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


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel during the load discards its result.
				if (cancelled || playlistFile.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				Intent broadcastIntent = new Intent();

				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				if (result != null) {

					// Set before the broadcast, so receivers get the new playlist.
					playlist = result;

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

				} else {

					// STALE, NOT_FOUND, ERROR_LOADING, or FRESH when nothing was read.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				}

				sendBroadcast(broadcastIntent);
			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The playlist the activity put in the slot right before.
				final Playlist intentPlaylist = playlist;

				if (intentPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// The id is captured now, so the error broadcasts below can name the playlist even
				// if the slot changes.
				final String playlistId = intentPlaylist.getId();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename turns off the save after expanding. A null filename does not,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = "".equals(filename) ?
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A CANCEL received earlier ends every later expand of this instance here.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				final Resources res = getResources();

				expander = new PlaylistExpander(intentPlaylist.getId(), intentPlaylist.getName());

				// The sender must supply all four array ids, because each one is read straight
				// from the intent.
				String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
				String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
				String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
				String[] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

				final Playlist result = expander.
						setItems(intentPlaylist.getItems()).
						setTitle(intentPlaylist.getTitle()).
						setDescription(intentPlaylist.getDescription()).
						setTrackType(intentPlaylist.getTrackType()).
						setResources(files, titles, descriptions, trackTypes).
						expand();

				// A cancel during expand() wins over its result.
				if (expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (result != null) {

					setStatus(PlaylistStatus.EXPANDED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The slot is filled before sendBroadcast, so receivers of EXPANDED read the
					// new playlist.
					playlist = result;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.getId());

					sendBroadcast(broadcastIntent);

					// The save runs in the same worker pass, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {

						savePlaylist(result, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// The playlist comes from the static slot, which the sender fills before starting
				// the service.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}

			// ACTION_CANCEL is handled in onStartCommand.
		}
	}


	// Handles CANCEL on the main thread, while the worker may be busy with an earlier intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// The worker reads this flag after loadPlaylist returns and before an expand begins.
			cancelled = true;

			if (playlistFile != null) {

				playlistFile.state = TaskState.CANCELLED;
			}

			if (expander != null) {

				expander.cancel();
			}

			stopSelf();
		}

		// CANCEL is still passed on and queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}
}
