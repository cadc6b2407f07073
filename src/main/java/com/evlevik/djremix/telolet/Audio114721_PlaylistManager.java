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
 * Runs LOAD, EXPAND and SAVE one at a time on a single worker thread, while CANCEL is caught on
 * the main thread in onStartCommand. Every status change is also committed to SharedPreferences,
 * so other components can poll it through readStatus without binding to the service.
 */
public class Audio114721_PlaylistManager extends IntentService {

	// Current active Playlist instance; may be null.
	private static Playlist currentPlaylist;

	// Current PlaylistFile instance; may be null.
	private volatile PlaylistFile playlistFile;
	
	// Current PlaylistExpander instance; may be null.
	private volatile PlaylistExpander expander;

	// Has any of the asynchronous tasks been already cancelled? 
	// (not cancelled = false which is the default value).
	private volatile boolean cancelled;
	
	// Status of current Playlist operation (action) performed by this Service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	// Header String constants:
	////////////////////////////////////////////////////////////////////////////////

	// Name of the SharedPreferences file holding this Service's status.
	private static final String PREFS_NAME =
			"com.evlevik.djremix.telolet.Audio114721.PlaylistManager";

	// This Service's Actions:

	// Load a new Playlist into memory.
	public static final String ACTION_LOAD = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.LOAD";
	
	// Expand the current Playlist with the string-array resources named 
	// in the Intent extras.
	public static final String ACTION_EXPAND = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.EXPAND";
	
	// Save a Playlist to a file.
	public static final String ACTION_SAVE = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.SAVE";
	
	// Cancel an ongoing asynchronous Task (operation).
	public static final String ACTION_CANCEL = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.CANCEL";


	// This Service's Broadcast Actions:

	// A Playlist (static) has been loaded into memory (currentPlaylist).
	public static final String BROADCAST_PLAYLIST_LOADED = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// A Playlist (static) has NOT been loaded from a given filename and into
	// currentPlaylist variable. The status extra tells why.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// A Playlist (static) has been expanded and replaced by the expanded instance.
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// A Playlist (static) has been successfully saved.
	public static final String BROADCAST_PLAYLIST_SAVED = 
		    "com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Something went wrong in one of the Tasks (operations) performed
	// by this Service, or the Task was cancelled.
	public static final String BROADCAST_ERROR =
			"com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.ERROR";
	

	// Playlist filename to load or save.
	private static final String EXTRA_FILENAME =
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME";

	// Time in milliseconds used to determine if a Playlist file is fresh 
	// when reading it.
	private static final String EXTRA_MAX_AGE_MILLISECS =
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Resource ids of the 4 string arrays used to expand a Playlist.

	private static final String EXTRA_FILES_RES_ID = 
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID";	

	private static final String EXTRA_TITLES_RES_ID = 
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID";	
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	
	// Id of the Playlist a broadcast refers to.
	private static final String EXTRA_PLAYLIST_ID =
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.PLAYLIST_ID";

	// String extra id used to communicate the current status code
	// after a Playlist operation has been performed.
	private static final String EXTRA_STATUS = 
			"com.evlevik.djremix.telolet.PlaylistManager.extra.STATUS";
	
	// Save the current Playlist after it's been expanded.
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		    "com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Retrieval of the current (active) Playlist.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * Loads a Playlist from the given file if it exists and it's not older 
	 * than maxAgeMillisecs (a non-positive value disables the age check).
	 * 
	 * @param filename Filename to load
	 * @param maxAgeMillisecs Maximum age accepted for the file.
	 * 
	 * @return Playlist instance on success; otherwise, null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// Stays null on every failure path. The status set along the way tells the caller why.
		Playlist result = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel the
		// open from the main thread.
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null) {
			
			try {
				
				// Try to open a previously saved playlist file.

				long nowMillisecs = System.currentTimeMillis();
				
				// The clock is read before opening, so time spent in open does not count toward
				// the file's age. A failed or cancelled open sets no status here, which leaves
				// LOADING in place.
				playlistFile.open(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				
					// Example: now 90,000,000 and lastModified 3,000,000 give an age of 87,000,000
					// ms. That is over the one-day default of 86,400,000, so the file is STALE.
					long ageMillisecs = nowMillisecs - playlistFile.lastModified;
					
					// A non-positive maximum skips the age test entirely. With the test on, a
					// negative age (modified time later than now) counts as stale.
					if (!(maxAgeMillisecs > 0) || 
						  ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
	
						// If file is fresh (enough), read and create
						// a full Playlist from it.
	
						result = playlistFile.readPlaylist(this);
						
						// Set even when readPlaylist returns null. onHandleIntent then reports
						// NOT_LOADED with FRESH as the status.
						setStatus(PlaylistStatus.FRESH);
					
					} else {
	
						// If file is too old, notify caller and 
						// return null.
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} 
			catch (FileNotFoundException e) {
				
				// This catch must stay before the IOException catch. FileNotFoundException is a
				// subclass, and placing it after would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);

			} 
			catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	
	// Reads the status last stored by this Service in its SharedPreferences file.

	// 1. READ_STATUS:
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		
		// Returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			
			if (prefs.contains("STATUS")) {
				
				// The stored value is a constant name written by setStatus under the same "STATUS"
				// key. Renaming a PlaylistStatus constant makes older stored names throw
				// IllegalArgumentException in valueOf.
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));				
			}
		}
		
		return result;
	}
	
	
	// 2. SET_CURRENT_PLAYLIST:
	// Set the current Playlist instance manually.
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

	
	/** 
	 * Saves the provided Playlist instance to a file.
	 * 
	 * @param playlist The Playlist instance to be persisted.
	 * @param filename Name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		 // Null and empty filenames are rejected up front. The error broadcast carries the
		 // filename only when it is non-null.
		 if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		 }
		 
		// If Playlist parameters are valid, then proceed to:
		// 
		// 1) Write the file.
		// 2) Send Broadcast once the file has been written.

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field so that a cancel targets this save. onDestroy leaves it alone while
		// the status is SAVING, but ACTION_CANCEL does not.
		playlistFile = new PlaylistFile(playlist);
		
		if (playlistFile != null) {
			
			try {
			
				playlistFile.save(this, filename);
			
				// Reached only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
	
				// Build and send Broadcast:
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(broadcastIntent);
				
				// Skips the error reporting below, which is reached only after an IOException.
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Changes the current status of this Service for external (Activity) objects.
	 * 
	 * @param value The new PlaylistStatus code.
	 */
	private void setStatus(PlaylistStatus value) {
		
		// Update instance variable:
		
		status = value;

		// Write to this Service's SharedPreferences file:
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				// The key must match the one readStatus looks up.
				editor.putString("STATUS", value.name());
				editor.commit(); // Persist synchronously.
			}
		}
	}
	
	
	/**
	 * Broadcasts the current status so that Activity objects can tell 
	 * which error has occurred.
	 * 
	 * @param filename Playlist filename; may be null.
	 * @param playlistId Playlist id; may be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Build and send Broadcast:
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends the field's current value, so callers must call setStatus before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Checks if PlaylistManager is still expanding a particular playlist.
	 * 
	 * @param ctxWrapper Context wrapper to use when creating a SharedPreferences instance.
	 * @return Boolean indicating that PlaylistManager is still expanding.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		
		// Reads the persisted status, which only setStatus changes. Stopping the service does not
		// reset it.
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Checks if PlaylistManager is still loading/expanding a particular playlist.
	 * 
	 * @param ctxWrapper Context wrapper to use when creating a SharedPreferences instance.
	 * @return Boolean indicating that a PlaylistManager is still loading or expanding a particular playlist
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		
		PlaylistStatus currentStatus = readStatus(ctxWrapper);
		
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
		// during an expand.
		return (currentStatus == PlaylistStatus.LOADING      ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks if a Playlist is still saving/expanding.
	 * 
	 * @param ctxWrapper Context wrapper to use when creating a SharedPreferences instance.
	 * @return Boolean indicating that a PlaylistManager is still saving or expanding a particular playlist
	 */
	static boolean isSaving(ContextWrapper ctxWrapper) {
		
		PlaylistStatus currentStatus = readStatus(ctxWrapper); 
		
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio114721_PlaylistManager() {
		
		// Name of the worker thread:
		
		super("Audio114721_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	
	/**
	 * Cancels a running load via the playlistFile object (unless a save is 
	 * in progress) and a running expansion via the expander object.
	 */
	@Override
	public void onDestroy() {		
		
		// Cancel File I/O (if service destroyed while still in the 
		// middle of it), except while saving:

		if (status != PlaylistStatus.SAVING) {
	
			// This runs on the main thread while onHandleIntent runs on the worker. The volatile
			// field lets the running task see the cancelled state.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				
				playlistFile.state = TaskState.CANCELLED;
			}
		}
			
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate. Based only on the accepted actions this 
	 * worker thread can process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		// Null intents are ignored and leave the stored status untouched.
		if (intent != null) {
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {				
				
				// Set before the filename check, so an invalid filename ends in ERROR_LOADING
				// rather than an earlier status.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default maximum age: one day.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Sanity-check filename and call loadPlaylist method:
				
				if (filename != null && !"".equals(filename)) {

					// If filename coming as Intent extra is valid, then proceed 
					// to read its data and load a Playlist accordingly.
					
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading even when a result exists. A cancel that arrives
					// during the load discards the result and keeps currentPlaylist. The flag is
					// never cleared, so after one cancel, every later load by this instance ends
					// here.
					if (!cancelled                           && 
						(playlistFile == null || !playlistFile.isCancelled())  && 
						(expander == null || !expander.isCancelled()))        {

						// If this Task has not been cancelled:

						if (result != null) {
							
							// Send Broadcast:
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The loaded Playlist becomes the current one:
							
							currentPlaylist = result; 
							
							// Filename to access Playlist from Activities and smaller components:
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							// currentPlaylist is assigned before sending, so receivers calling
							// getCurrentPlaylist get the new Playlist.
							sendBroadcast(broadcastIntent);
						}
							
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}

					// Nothing could be loaded: notify the UI along with the status.
					
					if (result == null) {
						
						 // Build and send Broadcast:
						
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries the status loadPlaylist left behind. It is NOT_FOUND, STALE or
						// ERROR_LOADING, FRESH when the read returned null, or LOADING when the
						// open failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);					
						
						sendBroadcast(broadcastIntent);
						
						return;
					}

				} else {
					
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;

			 } // endif (filename and its contents are OK)								

			} // endif (action to load Playlist from file)				

			else if (ACTION_EXPAND.equals(action)) {

				// Expand the current Playlist with the string-array resources 
				// whose ids come as Intent extras.
				
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist result;
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// Playlist mid-expansion. The result replaces it only on success.
				final Playlist intentPlaylist = currentPlaylist;
				
				if (intentPlaylist != null) {
					
					// Get this Playlist's id (needed to notify the UI when this
					// process can't be completed, using BROADCAST_ERROR).
		
					final String playlistId = intentPlaylist.getId();
					
					// All four ids default to 0 when their extra is missing. Each must name a
					// string-array resource, because getStringArray resolves them below.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
	
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get filename param coming as an Intent extra:
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty filename forces this off. A null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(filename) ? 
				    		false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					// Set by an ACTION_CANCEL received earlier. Since it is never reset, all later
					// expands by this instance stop here.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, intentPlaylist.getId());
						
						return;
						
					} else if (intentPlaylist != null) {
						
						final Resources res = getResources();
						
						if (res != null) {
							
							// Held in the field so onStartCommand and onDestroy can cancel
							// expand() while it runs.
							expander = new PlaylistExpander(intentPlaylist.getId(), intentPlaylist.getName());
							
							if (expander != null) {
								
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy the current Playlist's data into the expander, 
								// add the resource arrays and build the expanded Playlist.
								
								result = expander.
										setItems(intentPlaylist.getItems()).
										setTitle(intentPlaylist.getTitle()).
										setDescription(intentPlaylist.getDescription()).
										setTrackType(intentPlaylist.getTrackType()).
										setResources(files, titles, descriptions, trackTypes).
										expand();
								
							} else result = null;
									
						} else result = null;

					} else result = null;
					

					// Check for cancellation or failure:					
					
					if (expander != null && expander.isCancelled()) {
						
						// A cancel during expand() wins over a non-null result. The result is
						// dropped and currentPlaylist is kept.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);						
						
					} else if (result != null) {
						
						// If saving follows, the stored status moves on to SAVING, and then to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null) {
							
							// Build and send Broadcast to refresh the UI:
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded Playlist becomes the current one:
							
							currentPlaylist = result; 
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.getId());
							
							// currentPlaylist is replaced before the broadcast so receivers see
							// the expanded instance.
							sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
						// then SAVED or ERROR.
						if (saveAfterExpand) {
							
							// Save the expanded Playlist:

							savePlaylist(result, filename);
						}
					} else {
					
						// Reached when expand() returned null or no Resources were available.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
						return;						
					} 
				
				} else {
					
					// No Playlist is loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}

			} // endif (action to expand a loaded Playlist)				

			
			else if (ACTION_SAVE.equals(action)) {

				// Save the current Playlist:
				
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever Playlist is current when this intent is handled. With none, or
				// with a null or empty filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} // endif (action to save an expanded Playlist)				
			
			
			else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.
				
			} // endif (action to cancel an operation)				

		} // endif (intent != null)
	}

	/**
	 * To handle Intents that send a ACTION_CANCEL request to this Service, while an
	 * ongoing asynchronous operation is going on.
	 *
	 * @param intent Request coming from an external Activity object or other component, 
	 *   possibly asking to cancel an ongoing operation.
	 * 
	 * @return The value returned by IntentService.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check if ACTION_CANCEL request has been received as a new Intent:
		
		if (		intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {			
			
			// Signal the operations in onHandleIntent that could be currently 
			// running in background that Cancel has been received:

			cancelled = true;

			// Unlike onDestroy, this cancels the file task even during a save.
			if (playlistFile != null) {

				playlistFile.state = TaskState.CANCELLED;
			}
			
			if (expander != null) {

				expander.cancel();
			}
			
			// Stop this Service:
			
			stopSelf();
		}
		
		// Must still be called so the other actions are queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
