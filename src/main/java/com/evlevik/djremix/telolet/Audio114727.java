/*
 * Runs one playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, and a context menu for ringtone, share, track info and cache actions.
 * onCreate builds the list from resource arrays, or for an expandable list asks
 * Audio114727_PlaylistManager to load it from Audio114727_playlist.json. The answer comes back as
 * a broadcast, and the list itself comes through the manager's static slot. onStart binds
 * AudioService and registers three receivers, and onStop saves, unbinds and unregisters. Commands
 * reach the service as startService intents built from its action getters, and repeat and shuffle
 * modes persist in shared preferences.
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
import android.text.format.DateUtils;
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
 * List screen for one playlist with player controls. It binds to AudioService and listens for
 * broadcasts from the player, the playlist manager and the ringtone service. Loaded or expanded
 * playlists are handed over through the static setLoadedPlaylist and getLoadedPlaylist of
 * Audio114727_PlaylistManager, followed by a broadcast.
 */
public class Audio114727 extends SherlockListActivity
	implements View.OnClickListener
{
	private static boolean debugEnabled = true;
	/**
	 * One helper instance is shared by every instance of this activity. onCreate asks it whether
	 * the home button shows as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	// Dialogs
	
	private static final int ABOUT_DIALOG_ID = 0;
	/**
	 * Dialog ids for onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO_ID is shown from the
	 * track info context entry, and its prepare step starts the metadata fetch.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_ID = 3;
	
	/**
	 * Holds the last text passed to setTrackTitle. It is saved as StatusText across recreation,
	 * and the player receiver compares it with the no-track string.
	 */
	String statusText;
	
	/**
	 * The list this screen shows and edits. The manager receiver replaces it, and matches against
	 * the service's list decides whether playback belongs to this screen.
	 */
	Playlist playlist;
	AudioCacheStore cacheStore;
	/**
	 * Background task cancelled with interruption in onStop.
	 */
	private BackgroundTask pendingTask;
	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog fills
	 * it and reads its scroll offset on save.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState writes it and onCreate reads it back
	 * as TrackInfoScrollY.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo so a recreated activity
	 * knows the fetch was in progress, and cleared when a result is posted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. onDestroy cancels it, and postTrackInfo or a failed asset open clears
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isDifferentHtml. When a live stream's URI equals it, no fetch runs and empty
	 * metadata is posted. It is saved under LastBad7Html.
	 */
	volatile String lastPageHtml;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * A spinner request made before the menu existed. onCreateOptionsMenu replays it, and it is
	 * saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a list that goes through the playlist manager. It
	 * controls loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the track info dialog shows. onPrepareDialog fills fields only when it is set, and a
	 * true value after recreation forces a zero max age on load.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Context menu ids and list click positions are offset by this to reach the playlist. It is
	 * never assigned here, so it stays 0.
	 */
	private int listOffset; // Added to a list position to get the playlist index.
	
	/**
	 * The value -1 means no theme yet, and onCreate then takes ShareHelper's default. The theme id
	 * also feeds the share title fallback.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Package-private so the receivers can move it. updateSeekBar looks it up again on each call,
	 * and onStop clears it.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeCurrent. stopAutoHide does nothing until this is set.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is created on first use and reused, with its text changed for each message.
	 */
	private Toast toast = null;
	
	// Current player.
	AudioService audioService;
	
	// Remember whether the service is bound.
	boolean serviceBound = false;
	// Flag set to true if I have sent a bind request.
	private boolean bindRequested = false;

	// Connection with player service used by BIND_AUTO_CREATE.
	private ServiceConnection audioServiceConnection = new PlayerConnection2(this);
	
	// Handle broadcast event when an audio service status changes, such as a
	// network error that stops streaming.
	private Audio114727$AudioServiceReceiver audioServiceReceiver;
	
	// Connection with caching service used by BIND_AUTO_CREATE
	private ServiceConnection cacheServiceConnection = new CacheConnection2(this);
	
	/**
	 * Set by the cache connection object, which also supplies cacheService.
	 */
	boolean cacheServiceBound;
	// Cache service instance, only present when bound to it.
	AudioCacheService cacheService;
	
	// Handle broadcast event when a ringtone gets set.
	private Audio114727$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Feature switches for the context menu and share menu. They are private and never written in
	 * this class, so all stay true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Handle broadcast event from playlist manager service.
	private Audio114727$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When set, restoreListState starts track 0 if the player is idle or stopped with another list,
	 * then clears the flag.
	 */
	boolean listNeedsUpdate;
	
	boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the thread that builds it, so runnables posted through it
	 * (track info results and errors) run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	
	// Rotation value that the screen had when activity started.
	private int displayRotation = -1;
	
	/**
	 * Periodic controller around BlinkRunnable4. startAutoHide starts it on pause, and
	 * stopAutoHide stops it and forces the time label visible.
	 */
	AutoHideController progressTicker = new AutoHideController(new BlinkRunnable4(this));
	/**
	 * updateSeekBar posts this on the seek bar to run 1000 ms later while the service plays.
	 */
	Runnable progressUpdater = new ProgressUpdater4(this);
	
	// Menu item that shows the progress indicator in the ActionBar.
	private MenuItem refreshMenuItem;
	
	// Saved list state, used when changing orientation.
	private Parcelable savedListState;
	
	/**
	 * Builds the share text for an item. It uses the title, then the non-empty artist, album and
	 * getArtistDetail values in parentheses joined by ", ", then the URI if it can be shared.
	 * Example: title "Song", artist "A", no album, detail "1999" and a shareable URI u give "Song
	 * (A, 1999) u" inside the listening_to string. A null item yields listening_to with an empty
	 * label.
	 */
	private String buildTrackLabel(AudioItem item) {
        
		// Get the description of the selected track.
		
		String label = "";
        
        if (item != null) {
	        label = item.getTitle();
	        if (label != null && label.length() > 0) {
	        	
	        	// Get the artist, album or year tags.
	        	
	            String artist = item.getArtist();
	            String album = item.getAlbum();
	            String year = item.getArtistDetail();
	            boolean artistAvail = false;
	            boolean albumAvail = false;
	            boolean yearAvail = false;
	        	if (artist != null && artist.length() > 0) {
	        		artistAvail = true;
	        	}
	        	if (album != null && album.length() > 0) {
	        		albumAvail = true;
	        	}
	        	if (year != null && year.length() > 0) {
	        		yearAvail = true;
	        	}
	        	// Parentheses appear only when at least one tag is present, so a bare title stays
	        	// bare.
	        	if (artistAvail || albumAvail || yearAvail) {
	        		label += " (";
	        		if (artistAvail) {
	        			label += artist;
	        			if (albumAvail) {
	        				label += ", " + album;
	        			} 
	        			if (yearAvail) {
	        				label += ", " + year;
	        			}
	        		} else if (albumAvail) {
	        			label += album;
			        	if (yearAvail) {
			        		label += ", " + year;
			        	}	
	        		} else if (yearAvail) {
	        			label += year;
	        		}
	        		label += ")";
	        	}
	        	// The URI is appended only in the titled branch, after any tag group.
	        	if (item.hasShareableUri()) {
	        		if (label.length() > 0) {
	        			label += " ";
	        		}
	        		label += item.getUri();
	        	}
	        } else {
	        	// Without a title the label is just the URI. A null or empty URI leaves it empty.
	        	label = item.getUri();
	        	if (label == null || label.length() <= 0) {
	        		label = "";
	        	} else {
	        		label = item.getUri();
	        	}
	        }
        }
        
        return getString(R.string.listening_to, label);
	}
	
	/**
	 * Used for the context menu selection.
	 */
	private void setAsRingtone(int listIndex, int type) {
		// The checks run in order: external storage mounted, playlist present, valid item, not a
		// live stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast. A
		// pass sends the item, the list folder and the type to SetRingtoneService.
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!external) {
				// ringtoneTypeName throws IllegalArgumentException for any type other than
				// ringtone, notification or alarm, so callers pass one of those three.
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			// An invalid index leaves item null, which leads to the could-not-get-item toast.
			if (playlist.isValidIndex(listIndex)) {
				item = playlist.getItem(listIndex);
			}
			if (item != null) {
				if (item.getType().isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {				
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON list. maxAgeMillis goes through as
	 * MAX_AGE_MILLISECS: onCreate passes 0 when the info dialog was showing and one day otherwise,
	 * and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.LOAD", null, this, Audio114727_PlaylistManager.class);
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114727_playlist.json");
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Sets or updates the list adapter and restores the scrolled down
	 * position of the list.
	 */
	void restoreListState(ListView listView) {
		
		if (listView != null) {
					
			// The first call creates the adapter. Later calls hand the existing adapter the
			// current list object, which the manager receiver replaces on each load or expansion.
			if (getListAdapter() == null) {
				setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_audio114727));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	        
	        // Scroll position written by saveListPosition under listIndex and listTop. With
	        // nothing saved, both default to 0 and the list opens at the top.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        final int savedIndex = prefs.getInt("listIndex", 0);
		        final int savedTop = prefs.getInt("listTop", 0);
		        getListView().setSelectionFromTop(savedIndex, savedTop);
	        }
	        
	        // If the list needed updating, start the first track when the
	        // player is idle, or stopped with another playlist.
	        
	        if (listNeedsUpdate && playlist != null && audioService != null) {
	        	boolean active = playlist.matches(audioService.getPlaylist());
        		// Starts track 0 when the service reports its first start, or when it is stopped
        		// with a different list. A service busy with another list, or stopped on this one,
        		// is left alone.
        		if (audioService.isFirstStart() ||
        		   (audioService.isStopped() && !active)) {
	        		playTrack(0);
        		}
	        	// The flag is cleared only when a list and a service exist, so a call made before
	        	// binding keeps the request for a later call.
	        	listNeedsUpdate = false;
	        }
		}
	}
	
	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, LoadResult metadata) {
		// Metadata counts only when it is neither null nor the LoadResult.empty() instance,
		// compared by reference.
		if (metadata != null && metadata != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line. Example:
			// "Station" and "Song" give Station, an empty line, then Song.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A getStatus of 0 reads as offline and any other value as online. Current and unique
			// listeners, peak, max and bitrate each follow on their own line.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every call, so onPrepareDialog hides those rows
		// for items set through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Clears the task and item before posting, so a later onSaveInstanceState no longer stores
	 * GettingTrackInfo. PlayTrackRunnable4 runs on the handler's looper with the item and the
	 * result.
	 */
	void postTrackInfo(AudioItem item, LoadResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new PlayTrackRunnable4(this, item, trackInfo));
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon. Layouts without the indicator view are
	 * skipped.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		// Set the shuffle mode for the current Playlist and bounded services. 
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			// Shuffle the list when switching to shuffle mode.
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service's list gets the same mode even when the activity has no list.
		final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service list is shuffled on its own only when there is no activity list, or
				// when it is not the same instance as the activity list.
				if (playlist == null || (!serviceList.isSameInstance(playlist))) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		// Save shuffle mode.
		
		SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		// Menu callers pass null to skip the toast, and toolbar taps pass the text to show.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons, and any other value to the off icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// Set repeat mode for current bounded service.
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		// Save repeat mode.
		
		SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Keeps exactly one of the two buttons visible. Pause shows only when playing is true and the
	 * service uses this screen's list, and play shows otherwise. Both buttons are looked up once
	 * and kept in fields.
	 */
	void updatePlayPauseButtons(boolean playing) {
		
		// Show the pause button only while this playlist is playing.
		
		boolean pauseBtnShown = (playing && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseBtnShown)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseBtnShown)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true if the cache service has a cached file for the URI.
	 */
	boolean isCached(String uri) {
		// False when no cache service is bound or the URI is null or empty; otherwise checks for
		// the file at getFilePath.
		return (cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists());
	}
	
	/**
	 * True for a non-null URI that differs from lastPageHtml. A null URI returns false, which
	 * sends a live stream straight to empty metadata.
	 */
	boolean isDifferentHtml(String uri) {
		return (uri != null && !uri.equals(lastPageHtml));
	}
	
	// Starts playing the track at the given playlist index.
	void playTrack(final int index) {
		// Precondition: the list adapter is set and index is a valid adapter position, because
		// getItem is called on the adapter directly. The index is stored in the list first, so the
		// service sees it as current.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		if (((AudioItem) getListAdapter().getItem(index)) != null &&
			audioService != null) {
			
			// Start service with intent that specifies the track to play,
			// then bind to it if not bound yet.
			
			audioService.setPlaylist(playlist);
			audioService.onPlaylistChanged();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next updateSeekBar refills the title from the
            // service.
            trackTitleView = null;
            // If not yet bound, the same intent binds the service. bindRequested then stops
            // onStart from sending a second bind.
            if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateSeekBar();
            }
		}
	}
	
	/**
	 * Makes the player use the given playlist, keeping its current track
	 * if the player already plays the same list.
	 */
	void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list is not equal to the activity list but matches newList, the
				// current track is carried over. The index is kept if it still names the service's
				// current item, otherwise the item is looked up in newList by item and then by
				// URI. Example: index -1 and current item X found at 5 in newList make 5 current.
				// A service list that matches neither returns without handing over newList.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int curIndex = serviceList.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(curIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curIndex = newList.indexOf(curItem);
							if (curIndex == -1) {
								curIndex = newList.indexOf(curItem.getUri());
							}
						} else {
							curIndex = -1;
						}
					}
					// An index that is not found (-1) or is out of range leaves newList's own
					// current index unchanged.
					if (newList.isValidIndex(curIndex)) {
						newList.setCurrentIndex(curIndex);
					}
				}
				// The new list takes the service's player state whether or not the track was
				// carried over.
				newList.setPlayerState(audioService.getState());
			}
			// A service without a list skips the checks above and takes newList directly.
			audioService.setPlaylist(newList);
			audioService.onPlaylistChanged();
		}
	}
	
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets m:ss string, such as "1:23", to show the total track
	 * time in the player.
	 */
	private void setTimeTotal(String timeText) {
        if (timeTotalView == null) {
        	timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
        	timeTotalView.setText(timeText);
        }
	}

	/**
	 * Returns the localized name used in the ringtone toasts. An unknown type throws instead of
	 * returning null.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * Sets m:ss string, such as "1:23", to show the current track
	 * time in the player.
	 */
	final void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
        	timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
        }
	}
	
	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resource arrays and save it afterwards.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
									  Audio114727_PlaylistManager.class);
		// A list built from the path and the stored modes goes into the manager's static slot
		// before the EXPAND intent. The intent carries the four resource array ids and the file
		// name, and asks for a save afterwards.
		PlaylistBuilder expander =
			new PlaylistBuilder(this).setPath("Audio114727/playlist_567736_495624_114727");
		Playlist expandingList = expander.setSource(PlaylistSource.AUTOMATIC)
		 		 .setPlaylistMode(getPlaylistMode())
				 .setRepeatMode(getRepeatMode())
				 .setOwnerClass(this.getClass().getName())
			     .build();
     	if (expandingList != null) {
     		Audio114727_PlaylistManager.setLoadedPlaylist(expandingList);
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114727_track_files);
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114727_track_titles);
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114727_track_descriptions);
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114727_track_types);
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114727_playlist.json");
     		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
     		startService(intent);
     		// The spinner stays until the manager receiver sees PLAYLIST_EXPANDED or an ERROR with
     		// status ERROR_EXPANDING.
     		showRefreshProgress();
     	} else {
     		// If the builder returns null, a toast is shown and the rows are redrawn from the list
     		// the activity already holds.
     		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
     		restoreListState(getListView());
     	}
	}
	
	/**
	 * Sets title line of player.
	 */
	final void setTrackTitle(String title) {
		// statusText is set even when the view is absent, so it still reaches onSaveInstanceState.
		statusText = title;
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
	 * Returns the user's current repeat preference, stored in
	 * SharedPreferences.
	 */
	final RepeatMode getRepeatMode() {
		
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Enum.valueOf never returns null, so the fallbacks below run only if
			// getSharedPreferences yields null. A stored name that is not a constant throws
			// IllegalArgumentException.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the list position and the playlist state in SharedPreferences.
	 */
	private void saveListPosition() {
        // The first visible row and its top offset in pixels (0 when the list has no children) let
        // restoreListState call setSelectionFromTop and reopen at the same spot.
        final int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
		        edit.putInt("listIndex", index);
		        edit.putInt("listTop", top);
		        // The player state is stored by enum name and the current track as an int index,
		        // and only when a list exists.
		        if (playlist != null) {
		            edit.putString("playerState", playlist.getPlayerState().name());
		        	edit.putInt("currentTrack", playlist.getCurrentIndex());
		        }
                edit.commit();
            }
        }
	}
	
	/**
	 * Returns true if the service is bound and is using this activity's
	 * playlist.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	// Returns true unless the device has no phone radio.
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Used in onCreateOptionsMenu() and onOptionsItemSelected().
	 */
	private Intent createShareIntent() {
		
        String msg = "";
        
        // If activity has an audio service reference, get track info from
        // it. Otherwise, get track info from the Playlist object.
        
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
            	!(trackName.equals(getString(R.string.no_track)))) {
            	msg = getString(R.string.listening_to, trackName);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
            	if (item.hasShareableUri()) {
            		if (msg.length() > 0) {
            			msg += " ";
            		}
            		msg += item.getUri();
            	}
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        msg = buildTrackLabel(playlist.getCurrentItem());
        }
        // If neither source produced text, ShareHelper's share title for the theme fills the
        // listening_to string.
        if (msg.length() == 0) {
	        msg = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
        }
        
        // Pass the text to the share intent.
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		return intent;
	}
	
	/**
	 * If the menu is not built yet, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears any pending request as well, so a menu built later does not start the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Does nothing until setTimeCurrent has looked up timeCurrentView.
	 */
	void stopAutoHide() {
		if (progressTicker != null && timeCurrentView != null) {
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Puts the seek bar and the current-time label back to zero on a Stopped broadcast.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	void startAutoHide() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	
	/**
	 * Both icons follow the modes stored in preferences rather than the list's own fields.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Tells SeekBar the position and duration of the track.
	 */
	final void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	// Disabled when no service is bound or the service plays a different list.
        	if (!isPlayingPlaylist() || audioService == null)
	        {
	            seekBar.setEnabled(false);
	        }
	        else
	        {
            	seekBar.setEnabled(true);
            	if (audioService.isPrepared()) {
	                // Max and progress come from the same service values that TimeFormatter.format
	                // turns into m:ss.
	                seekBar.setMax(audioService.getDuration());
	                
	                // A null trackTitleView, after playTrack or onStop, makes the title refill
	                // from the service's now-playing text.
	                if (trackTitleView == null) {
		                setTrackTitle(audioService.getNowPlayingText());
	                }
	
	            	// Set position displays.
	            	
	            	int pos = audioService.getPosition();
	            	// A position or duration of -1 shows as 0:00 and a zero seek position.
	            	if (pos != -1) {
		                seekBar.setProgress(pos);
		                setTimeCurrent(TimeFormatter.format(pos));
	            	} else {
		                seekBar.setProgress(0);
		                setTimeCurrent("0:00");
	            	}
		
	            	// Set duration display.
	            	
	            	int duration = audioService.getDuration();
	            	if (duration != -1) {
		                setTimeTotal(TimeFormatter.format(duration));
	            	} else {
	                	setTimeTotal("0:00");
	                }
	
	            	// Update displays periodically when playing.
	            	if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
	            	}
            	}
	            else
	            {
	                seekBar.setProgress(0);
	            }
	            // A new SeekBarListener4 is set on every call that reaches this branch.
	            seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
        }
	}

	/**
	 * The list to save goes through the manager's static slot, set before the SAVE intent, under
	 * the same file name that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.action.SAVE", null, this, Audio114727_PlaylistManager.class);
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114727_playlist.json");
		Audio114727_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		SherlockActivityLifecycleListener.onBackPressed(this);
		super.onBackPressed();
    }

	@Override
	public void onClick(View v) {

		if (v != null) {

			int id = v.getId();
			if (id == R.id.play) {
				
				// Play hands this list to the service and starts it at the list's current index,
				// or at 0 without a list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.onPlaylistChanged();
					final Intent intent = new Intent(audioService.getPlayAction(), null,
													 this,
													 audioService.getClass());
					intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				
			} else if (id == R.id.pause) {
				
				// Pause is the same for both local and stream files.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
										    null,
											this,
											audioService.getClass()));
				}
	
			} else if (id == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
				}
	
			} else if (id == R.id.prev) {
	
				// Previous and next go to the service only while it plays this list. Otherwise the
				// list's own current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						    			    null,
						    			    this,
						    			    audioService.getClass()));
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
		    	
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
										    null,
											this,
											audioService.getClass()));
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
				
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
				// toasts the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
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
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean handled = false;
		
		int id = item.getItemId();
		
    	// Item ids are list positions set in onCreateContextMenu, and group ids pick the action.
    	// Adding listOffset gives the playlist index, so position 2 with offset 0 is index 2. An
    	// id of -1 or an unknown group goes to the superclass.
    	if (id != -1) {
			final int listIndex = id + listOffset;
	
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					
					Intent intent = null;
					
					if (playlist != null) {
				        AudioItem item1 = playlist.getItem(listIndex);
						if (item1 != null) {
					        String msg = buildTrackLabel(item1);
					        if (msg.length() == 0) {
						        msg = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
					        }
					        
					        // Pass the text to the share intent.
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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
			case 6: // Track info
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(listIndex);
					if (playlistItem != null)
					{
						playlistItem.getType().isLiveStream();
						trackInfoItem = playlistItem;
						// The progress dialog's onPrepareDialog starts the fetch for
						// trackInfoItem.
						showDialog(GETTING_TRACK_INFO_ID);
					}
				}
				break;
			case 11: // Download and play.
				if (playlist != null) {
					final AudioItem item1 = playlist.getItem(listIndex);
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly, otherwise an intent starts AudioCacheService with the URI
					// and the AUTOPLAY flag.
					if (item1 != null && item1.isCacheable() && !item1.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item1.getUri(), false, true);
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
			case 12: // Download but do not play.
				if (playlist != null) {
					final AudioItem item1 = playlist.getItem(listIndex);
					if (item1 != null && item1.isCacheable() && !item1.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item1.getUri(), false, false);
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
			case 13: // Cancel
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(listIndex);
					if (item1 != null) {
						cacheService.cancelDownload(item1.getUri());
					}
				}
				break;
			case 14: // Play
				playTrack(listIndex);
				break;
			case 15:
				playTrack(listIndex);
				break;
			case 16: // Pause
				// Pause acts only on the row that is current in the list the service is playing.
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)))
				{
					audioService.onPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				// Stop has the same current-row condition as pause.
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)))
				{
					audioService.onPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // Start again
				if (audioService != null && playlist != null) {
					boolean listChanged;
					// On the current row of the list being played, the service rewinds to 0 and
					// the cached progress is zeroed. For other rows, only the cached progress is
					// zeroed, and only with a cache service. The rows are redrawn when something
					// changed.
					boolean isCurrent = 
						(playlist.matches(audioService.getPlaylist()) &&
						 playlist.isCurrentIndex(listIndex));
					if (isCurrent) {
						// Rewind the current track to the start.
						audioService.onPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getEntry(listIndex), 0);
						}
						listChanged = true;
					} else if (cacheService != null) {
						String uri = playlist.getEntry(listIndex);
						cacheService.setProgress(uri, 0);
						listChanged = true;
					} else {
						listChanged = false;
					}
					if (listChanged) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Remove from cache
				if (playlist != null) {
					final AudioItem item1 = playlist.getItem(listIndex);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item1.getUri());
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
				return super.onContextItemSelected(item);
			}
			// Every matched group reports handled, even when its feature flag blocked the action.
			handled = true;
    	} else {
    		handled = super.onContextItemSelected(item);
    	}

    	return handled;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			// The controls come from a ViewStub. If inflation gives null, the stub is hidden.
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// If ColorParser rejects the string with IllegalArgumentException, the title
					// keeps its layout color.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Ignore exception.
					}
				}
			}
		}
		// Each control that exists in the layout sends its clicks to onClick.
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
		View iconBox = findViewById(R.id.indicator_shuffle_box);
		if (iconBox != null) {
			iconBox.setOnClickListener(this);
		}
		iconBox = findViewById(R.id.indicator_repeat_box);
		if (iconBox != null) {
			iconBox.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = ShareHelper.getDefaultThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
			ShareHelper.setHomeButton(actionBar, false,  showHomeAsUp);
			ShareHelper.applyTheme(this, actionBar, themeId);
		}

        ListView listView = getListView();

        registerForContextMenu(listView);
        backgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (backgroundImageView != null) {
        	BackgroundImageLoader.load(backgroundImageView, getResources(), R.drawable.audio114727_background_image);
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
        	view.setBackgroundColor(0x7f333333);
        }
        
        // Handle rotation.
        
        boolean trackInfoWasShowing = false;
        // A recreated activity gets back its info dialog fields, title text, pending spinner and
        // refresh flags. A saved GettingTrackInfo item also counts as the dialog showing.
        if (savedInstanceState != null) {
	        trackInfoWasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastPageHtml = savedInstanceState.getString("LastBad7Html");
	        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (trackInfoItem != null) {
	        	trackInfoWasShowing = true;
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
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        listNeedsUpdate = false;

        // If the manager is not already loading, an expandable list is loaded from file. Otherwise
        // the list is built straight from the resource arrays and shown. While loading, the list
        // arrives later by broadcast, and only a fresh start recomputes the refresh flags.
        if (!Audio114727_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio114727_track_types, R.array.Audio114727_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// A max age of 0 when the info dialog was showing, else 86400000 ms, which is 24
	        	// hours.
	        	long maxAgeBeforeLoad = (trackInfoWasShowing || showingTrackInfo) ? 0 : 86400000L;
	        	loadPlaylist(maxAgeBeforeLoad);
	        } else {
	        	PlaylistBuilder expander =
	        		new PlaylistBuilder(this).setPath("Audio114727/playlist_567736_495624_114727");
	        	playlist = expander.setTracks(this,
	        		R.array.Audio114727_track_files,
	        		R.array.Audio114727_track_titles,
	        		R.array.Audio114727_track_descriptions,
	        		R.array.Audio114727_track_types)
		 		 .setSource(PlaylistSource.AUTOMATIC)
				 .setPlaylistMode(getPlaylistMode())
				 .setRepeatMode(getRepeatMode())
				 .setOwnerClass(this.getClass().getName())
			     .build();
	        	restoreListState(listView);
	        }
        } else {
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio114727_track_types, R.array.Audio114727_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	// An expansion still running shows the spinner, or queues it until the menu exists.
        	if (Audio114727_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout rootView = (LinearLayout) findViewById(R.id.contentLayout);
		SherlockActivityLifecycleListener.onCreate(this, rootView);
        ActivityInitializer.initialize(this);
        
        // Remember what rotation the screen had when the activity started.
        
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
        	// The rotation is stored in displayRotation when the activity starts.
        	displayRotation = defaultDisplay.getRotation();
        }
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position becomes the id of every entry so onContextItemSelected can recover the
		// row. An invalid index adds no entries at all.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		final int listIndex = info.position + listOffset;
		
		if ((playlist != null) && (playlist.isValidIndex(listIndex))) {
			
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs both its flag and a phone radio, matching the check in
			// setAsRingtone.
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		
		case ABOUT_DIALOG_ID:
			dialog = AboutDialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG_ID:
        	// Create an empty dialog, then set the variable fields in
        	// onPrepareDialog().
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogConfirmListener2(this))
	        .setOnCancelListener(new DialogCancelListener2(this))
	        .create();
			break;
		case GETTING_TRACK_INFO_ID:
			// An indeterminate progress dialog. Cancelling it goes to TaskCancelListener2.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener2(this));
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
		// The share provider gets a fresh intent each time the menu is built, and setTrackTitle
		// rebuilds the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider =
					(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept only when the refresh action is needed. A queued spinner request
		// is replayed now that the item exists.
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
	}
	
	@Override
    protected void onDestroy() {
		
		// Release all resources.
		
		SherlockActivityLifecycleListener.onDestroy(this);
		super.onDestroy();
		
	    
		// Cancels the running metadata task with interruption and drops the service reference.
		// Unbinding is done in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
	    }
		trackInfoItem = null;
		audioService = null;
		
		// Releases the background image's drawables.
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}
	
	@Override
    protected void onListItemClick(ListView listView, View l, int position, long id) {
        // A tapped row plays its track. A negative index after adding listOffset is ignored.
        final int listIndex = position + listOffset;
        if (listIndex >= 0) {
			playTrack(listIndex);
        }
        super.onListItemClick(listView, l, position, id);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			handled = true;
			break;
		// Refresh saves the scroll position first, so restoreListState can return to it after the
		// list is rebuilt.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity( createShareIntent() );
			handled = true;
        	break;    
		// Shuffle entries leave handled false, so ShareHelper and then the superclass also see
		// them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat entries change the mode only when a list exists. Without one they stay unhandled
		// here.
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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
        
        // Unhandled items go to ShareHelper first, then to the superclass.
        return handled ? true : ShareHelper.handleOptionsItem(this, item) ? true
        		: super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
		SherlockActivityLifecycleListener.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, and retainingConfig is cleared.
        saveListPosition();
        retainingConfig = false;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Each optional field (artist, album, year, stream metadata, description) shows its
			// heading, divider line and text only when non-empty. An empty title shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
	            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleView != null) {
		            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			            titleView.setText(trackInfoTitle);
		            } else {
		            	titleView.setText(getString(R.string.track_has_no_title));
		            }
	            }
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (descriptionHeading != null) {
	            		descriptionHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (descriptionLine != null) {
	            		descriptionLine.setVisibility(View.VISIBLE);
	            	}
	            	if (descriptionTextView != null) {
	            		descriptionTextView.setText(trackInfoDescription);
	            		descriptionTextView.setVisibility(View.VISIBLE);
	            		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	            		if (scrollView != null) {
	            			// The scroll is posted so it runs after the description has been laid
	            			// out.
	            			scrollView.post(new ScrollToRunnable3(this, scrollView));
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
		} else if (id == GETTING_TRACK_INFO_ID) {
			
			// For the progress dialog this starts the fetch. Live streams go to MetadataFetchTask,
			// assets to MetadataTask on an AssetFileDescriptor, and other items to RemoteInfoTask,
			// each with a callback that receives the item.
			final AudioItem item = trackInfoItem; 
			if (item != null) {
				
				if (item.getType().isLiveStream()) {
					
					// Fetch the stream metadata unless the URI matches the last
					// bad result; in that case post empty metadata.
					
					if (isDifferentHtml(item.getUri())) {
						trackInfoItem = item;
						DownloadListener2 callback = new DownloadListener2(this, item);
						MetadataFetchTask shoutcastMetadataTask = new MetadataFetchTask(callback);
						trackInfoTask = shoutcastMetadataTask;
						shoutcastMetadataTask.execute(item.getUri());
					} else {
						postTrackInfo(item, LoadResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					if (item.isAsset()) {
						MetadataTask fetcher = new MetadataTask(callback);
						trackInfoTask = fetcher;
						try {
							final String trackFilename = item.getUri();
							// With no playlist yet (a screen recreated while its manager loads) the
							// fallback runs.
							if (playlist == null) {
								throw new IOException("The playlist is not loaded yet");
							}
							final String folder = playlist.getFolder();
							// An empty or null folder opens the file name alone. Folder "a" and
							// file "b.mp3" open "a/b.mp3".
							final String fullPathname = (folder == null || "".equals(folder)) ?
									trackFilename : folder + "/" + trackFilename;
							final AssetFileDescriptor afd = getAssets().openFd(fullPathname);
							fetcher.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable2(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				// Without an item, ShowErrorRunnable2 is posted instead.
				handler.post(new ShowErrorRunnable2(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Get the correct checked menu item from options menu
		// in case it was changed when an equivalent toolbar
		// item got tapped.
		
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches each stored mode, so menu and toolbar
				// agree.
				int itemId = (getPlaylistMode() ==
					PlaylistMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload. An EXPANDED status rebuilds through expandPlaylist, SAVED
		// loads from file with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			SherlockActivityLifecycleListener.onRestart();
			PlaylistStatus status = Audio114727_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				
				// Load the playlist. A PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast should be received in response to the load request.
				
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // The list scroll state is held until onResume applies it and clears the field.
        savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		SherlockActivityLifecycleListener.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change, and cleared in
		// onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);
		// The item whose info was being fetched is saved so onCreate treats the dialog as showing.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastPageHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is shown. Otherwise the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);   
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		SherlockActivityLifecycleListener.onStart(this);
        ShareHelper.refreshActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. bindRequested covers the time before the connection reports back,
        // and onStop clears both flags.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	final Intent intent = new Intent("com.evlevik.djremix.telolet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field.
        if (audioServiceReceiver == null) {
        	IntentFilter playerFilter = new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
        	playerFilter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	playerFilter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
        	playerFilter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
        	playerFilter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
        	playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Audio114727$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, playerFilter);
        	}
        }

        if (setRingtoneReceiver == null) {
        	IntentFilter setRingtoneFilter = new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
        	setRingtoneFilter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
	        setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new Audio114727$SetRingtoneReceiver(this);
        	if (setRingtoneReceiver != null) {
        		registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        	}
        }
        if (playlistManagerReceiver == null) {
        	IntentFilter playlistManagerFilter = new IntentFilter("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistManagerFilter.addAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistManagerFilter.addAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistManagerFilter.addAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerFilter.addAction("com.evlevik.djremix.telolet.Audio114727.PlaylistManager.broadcast.ERROR");
	        playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new Audio114727$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null) {
        		registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        	}
        }
        
        // The seek bar stays disabled until a bound service plays this list.
        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio114727_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
        // Unbinds when bound or a bind is pending, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
        	unbindService(audioServiceConnection);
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
		
		// View fields are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		SherlockActivityLifecycleListener.onStop(this);
	}
}
