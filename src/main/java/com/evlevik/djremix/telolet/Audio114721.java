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
 * Playlist screen for one fixed set of tracks. It binds to AudioService between onStart and onStop
 * and listens to its broadcasts. It loads, expands and saves the playlist through
 * Audio114721_PlaylistManager, whose replies arrive as broadcasts handled by
 * Audio114721$PlaylistManagerReceiver.
 */
public class Audio114721 extends SherlockListActivity implements View.OnClickListener
{
	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on these same values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultFlag = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/** Id of the theme used for this activity. */
	int themeId = -1;

	// Text views
	private TextView timeTotal;

	/**
	 * Package-private, like the other fields without a modifier, so the receiver classes in this
	 * package can read and update them.
	 */
	TextView timeCurrent;

	private TextView trackTitleView;

	SeekBar seekBar;

	private ImageView backgroundImage;

	// Buttons
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Set to play the first track as soon as the playlist is loaded.
	 */
	boolean pendingAutoPlay;

	/**
	 * Set while the track info dialog is shown.
	 */
	boolean showingTrackInfo;

	/** Offset added to list positions to get playlist indexes. */
	private int positionOffset;

	/** Saves the list position when it's not otherwise being saved. */
	private Parcelable listState;

	// Playlist
	private boolean playlistExpandable;

	/**
	 * Replaced wholesale whenever the playlist manager broadcasts a loaded or expanded list. It
	 * stays null until then unless onCreate builds the static list.
	 */
	Playlist playlist;

	// Action bar
	private boolean needRefreshAction;
	/**
	 * Means "show the refresh progress once the menu item exists". It is saved as
	 * StartProgressWhenActionReady and consumed in onCreateOptionsMenu.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	// Track Info dialog items
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream URI in hasNewHtml. Being volatile, a write from any thread is
	 * visible to the reads on the UI thread.
	 */
	volatile String lastPageHtml;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receiver
	 * compares it with the no-track text, and it is saved and restored with instance state.
	 */
	String statusText;

	// Audio service and cache service
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean bound;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private CacheRefreshTask loadTask;
	AudioCacheStore cacheStore;

	// Broadcast Receivers
	private Audio114721$AudioServiceReceiver audioServiceReceiver;
	private Audio114721$SetRingtoneReceiver ringtoneReceiver;
	private Audio114721$PlaylistManagerReceiver playlistManagerReceiver;

	// Miscellaneous initialized variables
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message updates the toast already on screen.
	 */
	private Toast toast =  null;
	boolean serviceConnected = false;
	/**
	 * Set before bindService so onStart does not bind a second time while a connection is pending.
	 * onStop clears it together with serviceConnected.
	 */
	private boolean bindingInProgress = false;
	boolean pendingPlayerTypeChange;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;

	// Handler to post operations on UI thread.
	private final Handler handler = new Handler();

	// Display rotation when the activity was created.
	private int rotation = -1;

	/** Manages the connection to the audio service */
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);

	/** Manages the connection to the audio cache service */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Blinks the current time label and requests periodic updates to the
	 * progress bar.
	 */
	AutoHideController progressTicker = new AutoHideController(new BlinkRunnable2(this));
	/**
	 * updateProgress posts this on the seek bar one second ahead, and only while the service is
	 * playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable(this);

	/**
	 * Shows a playlist item as "Now playing: title (album info)".
	 *
	 * @param	item				The audio item.
	 *
	 * @return  String to display.
	 */
	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year)" from the non-empty parts, optionally adds the URI,
		// and wraps the result in R.string.listening_to. Example: title "Song", album "Live",
		// artist "Band" and no year give "Song (Live, Band)"; with only an artist set, "Song
		// (Band)". A missing or empty title falls back to the URI alone, with no bracket and no
		// hasShareableUri check. A null item formats an empty string.
		String nowPlaying;

		if (item != null)
		{
			nowPlaying = item.getTitle();

			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String itemAlbum = item.getAlbum();
				String itemArtist = item.getArtist();
				String itemYear = item.getArtistDetail();

				boolean hasInfo;
				// The bracket is added only when at least one of the three parts is non-empty, so
				// "()" never appears.
				hasInfo = (itemAlbum != null && itemAlbum.length() > 0)  ||  (itemArtist != null && itemArtist.length() > 0)  || (itemYear != null && itemYear.length() > 0);

				if (hasInfo)
				{
					nowPlaying += " (";

					if (itemAlbum != null && itemAlbum.length() > 0)
					{
						// Album first
						nowPlaying += itemAlbum;
						if (itemArtist != null && itemArtist.length() > 0)
						{
							nowPlaying += ", ";
							nowPlaying += itemArtist;
						}

						if (itemYear != null && itemYear.length() > 0)
						{
							nowPlaying += ", ";
							nowPlaying += itemYear;
						}
					}
					else if (itemArtist != null && itemArtist.length() > 0)
					{
						// No album
						nowPlaying += itemArtist;
						if (itemYear != null && itemYear.length() > 0)
						{
							nowPlaying += ", ";
							nowPlaying += itemYear;
						}
					}
					else if (itemYear != null && itemYear.length() > 0)
					{
						// Year only
						nowPlaying += itemYear;
					}

					nowPlaying += ")";
				}

				// Inside the titled branch the text is never empty here, so the URI always follows
				// a space.
				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.getUri();
				}
			}
			else
			{
				// Without a title, fall back on the URI.
				final String itemUri = item.getUri();
				if (itemUri != null && itemUri.length() > 0)
					nowPlaying = item.getUri();
				else
					nowPlaying = "";
			}
		}
		else
		{
			nowPlaying = "";
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets the ringtone from a playlist item.
	 *
	 * @param position				The index of the item.
	 * @param ringtoneType			RingtoneManager.TYPE_RINGTONE,
	 * 								.TYPE_NOTIFICATION or .TYPE_ALARM.
	 */
	private void setRingtoneFromItem(final int position, final int ringtoneType)
	{
		// The external storage must be mounted to store the sound.
		final String storageState = Environment.getExternalStorageState();

		// Checks run in this order: storage mounted, playlist present, index valid, item not a
		// live stream, and for ringtones a phone radio. Each failure shows a toast and starts
		// nothing. ringtoneType must be one of the three RingtoneManager types, because
		// getRingtoneTypeName throws IllegalArgumentException for any other value, even on the
		// toast paths.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						// Can't use streams for ringtones, notifications, or
						// alarms.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Without telephony only the ringtone is refused; notification and alarm
						// sounds still go through.
						if (!hasPhoneService()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Start the SetRingtone service
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							// The item, its playlist folder and the type travel as extras. These
							// key strings form the contract with SetRingtoneService.
							ringtoneIntent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Load the playlist via the PlaylistManager service.
	 *
	 * @param maxAgeMillisecs		How recent the playlist file must be
	 * 								to load or zero to skip checking age.
	 */
	private void loadPlaylist(final long maxAgeMillisecs)
	{
		// Start the Playlist Manager if needed.
		// Load the playlist file.
		Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.LOAD", null, this, Audio114721_PlaylistManager.class);
		// Asynchronous. Replies arrive as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
		// registered in onStart, and on the latter the receiver expands a fresh playlist. The file
		// name must match the one used by savePlaylist and expandPlaylist.
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114721_playlist.json");
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Refresh the ListView.
	 *
	 * @param listView		The ListView activity's list view.
	 */
	void refreshList(final ListView listView)
	{
		// The adapter is created on the first call and afterwards is only given the new playlist,
		// so the ListView keeps a single adapter. The scroll position comes from the activity's
		// own preferences written by saveListPosition. Both values default to 0, the top of the
		// list.
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_audio114721));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences saveLoad = this.getPreferences(Context.MODE_PRIVATE);

			if (saveLoad != null)
			{
				final int index = saveLoad.getInt("listIndex", 0);
				final int top = saveLoad.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Auto-play starts track 0 only on the service's first start, or when it is stopped on a different
			// playlist, so a paused session of this playlist is not restarted. The flag is cleared
			// either way and fires at most once per request. While the service is unbound the flag
			// stays set for a later call.
			if (pendingAutoPlay  &&  playlist != null  &&  audioService != null)
			{
				boolean samePlaylist = false;

				samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isFirstStart()  ||  (audioService.isStopped()  &&  !samePlaylist))
				{
					// Start automatically with the first track.
					playTrackAt(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Fills the track info fields from an item and its stream metadata.
	 *
	 * @param item		The AudioItem.
	 * @param result	Stream metadata, if any.
	 */
	void setTrackInfo(final AudioItem item, final LoadResult result)
	{
		// item must be non-null, because both branches read its title. LoadResult.empty() is
		// compared by identity, so only that exact instance counts as "no metadata". Artist, album
		// and year are always cleared, which hides their rows in the track info dialog.
		if (result != null  &&  result != LoadResult.empty())
		{
			final String separator = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0)
			{
				// Example with "\n" as the separator: item title "Radio" and stream song "Tune"
				// give "Radio\n\nTune".
				trackInfoTitle = item.getTitle() + separator + separator + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			// A non-zero status counts as online. The remaining lines are resource strings filled
			// with the listener counts and the bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(result.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.getBitrate()))).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Shows the track info dialog. Can be called from the track info
	 * background task or from the callback runnable.
	 *
	 * @param item		The AudioItem.
	 * @param result	Result of the metadata request.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// The task and pending item are cleared at once, so a new request can start. The dialog
		// work runs in the posted runnable on a later pass of the UI thread's message loop.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			// Post the runnable so the background task can finish first.
			handler.post(new PlayItemRunnable(this, item, result));
		}
	}

	/**
	 * Updates the shuffle mode indicator.
	 *
	 * @param shuffleMode				New shuffle mode.
	 */
	void updateShuffleIndicator(PlaylistMode shuffleMode)
	{
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			// A null mode throws NullPointerException at this switch. Any unlisted mode shows the
			// off icon.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode for the playlist.
	 *
	 * @param shuffleMode			PlaylistMode.SEQUENTIAL or PlaylistMode.SHUFFLE.
	 * @param message				Message to display, if any.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, final String message)
	{
		// Both the activity's playlist and the service's playlist take the new mode. The mode is
		// also persisted as PLAYLIST_MODE, which getShuffleMode reads back, so the toggle survives
		// restarts.
		if (playlist != null)
		{
			playlist.setPlaylistMode(shuffleMode);

			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;

		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setPlaylistMode(shuffleMode);

			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				boolean differentPlaylist = true;

				if (playlist != null)
				{
					// The service playlist is shuffled only when isSameInstance reports false, or
					// when this activity has no playlist to compare with.
					differentPlaylist = !audioServicePlaylist.isSameInstance(playlist);
				}

				if (differentPlaylist)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the setting in preferences.
		SharedPreferences audioActivityPrefs = this.getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", Context.MODE_PRIVATE);

		if (audioActivityPrefs != null)
		{
			SharedPreferences.Editor audioActivityEditor = audioActivityPrefs.edit();

			if (audioActivityEditor != null)
			{
				// Stored by enum name; getShuffleMode turns it back with valueOf, so renaming a
				// constant breaks previously stored values. commit writes synchronously.
				audioActivityEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				audioActivityEditor.commit();
			}
		}

		if (message != null  &&  message.length() > 0)
		{
			// Flash a temporary Toast notification.
			showToast(message);
		}
	}

	/**
	 * Updates the repeat mode indicator.
	 *
	 * @param repeatMode				New repeat mode.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode for a playlist.
	 *
	 * @param repeatMode			One of:
	 * 									RepeatMode.OFF
	 * 									RepeatMode.ONE_TRACK
	 * 									RepeatMode.ALL_TRACKS
	 * @param message				Message to display, if any.
	 */
	private void setRepeatMode(RepeatMode repeatMode, final String message)
	{
		// Unlike shuffle, repeat goes to the service itself and to the activity's playlist. It is
		// persisted as REPEAT_MODE for getRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		// Save the setting in preferences.
		SharedPreferences audioActivityPrefs = this.getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", Context.MODE_PRIVATE);

		if (audioActivityPrefs != null)
		{
			SharedPreferences.Editor audioActivityEditor = audioActivityPrefs.edit();

			if (audioActivityEditor != null)
			{
				audioActivityEditor.putString("REPEAT_MODE", repeatMode.name());
				audioActivityEditor.commit();
			}
		}

		if (message != null  &&  message.length() > 0)
		{
			// Flash a temporary Toast notification.
			showToast(message);
		}
	}

	/**
	 * Show the correct button (play or pause) in the playlist list pane.
	 *
	 * @param playing		True if playing a track in the current playlist.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts as "playing" here only when it plays this playlist. Exactly one
		// of the two buttons ends up visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the track with the given URI is in the audio cache.
	 *
	 * @param uri		The track URI.
	 *
	 * @return			True if the cached file exists.
	 */
	boolean isCached(final String uri)
	{
		// False whenever the cache service is unbound or the URI is null or empty; otherwise it
		// checks the file at the cache path.
		return audioCacheService != null  &&  uri != null  &&  uri.length() > 0  &&  new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Compares a string with the last stored page HTML.
	 *
	 * @param uri			String to compare, may be null.
	 *
	 * @return					True if uri is not null and differs
	 * 							from the last stored one.
	 */
	boolean hasNewHtml(final String uri)
	{
		// Null never counts as new. While lastPageHtml is still null, any non-null string does.
		return uri != null  &&  !uri.equals(lastPageHtml);
	}

	/**
	 * Plays the track at the given index in the ListView.
	 *
	 * @param position			Playlist track index.
	 */
	void playTrackAt(int position)
	{
		// The position indexes both the playlist and the list adapter, so the two must line up.
		// getListAdapter must already be set, which refreshList ensures. The playlist's current
		// index is updated even when the service is not bound yet.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// getItem is called on the adapter directly, so an out-of-range position fails here rather
		// than being skipped.
		final AudioItem item = (AudioItem)getListAdapter().getItem(position);

		if (item != null  &&  audioService != null)
		{
			// Set the playlist on the service.
			audioService.setPlaylist(playlist);
			audioService.onPlaylistChanged();
			audioService.setAutoResume(false);

			// Set up an intent to play the item.
			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());

			intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", position);

			// Dropping the cached title view also makes updateProgress fetch the now-playing text
			// from the service again.
			startService(intent);

			// Update the title when the service broadcasts the new title.
			trackTitleView = null;

			// Bind to service if needed.
			if (!serviceConnected)
			{
				bindingInProgress = true;
				// The same play intent binds the service. Progress is refreshed later, once the
				// connection reports in.
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update the progress display right away.
				updateProgress();
			}
		}
	}

	/**
	 * Hands a playlist to the audio service, keeping the service's current
	 * track and state when it plays a matching playlist.
	 *
	 * @param newPlaylist		The loaded playlist.
	 */
	void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track and player
		// state. If the service plays some other playlist, it is left alone and nothing is handed
		// over. If the service has no playlist, newPlaylist is handed over without copying any
		// state.
		if (audioService != null  &&  newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				// When the service still holds this activity's current playlist object, the index
				// already set on newPlaylist is kept and only the state is copied.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
					{
						// The service plays an unrelated playlist, so it keeps it.
						return;
					}

					// Match the service's current item to its position in the
					// new list.
					int servicePos = audioServicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise the item is searched in the new list,
					// first as an item and then by URI. Example: the service is on index 3, but
					// the new list holds that track at 5; the lookup yields 5.
					if (servicePos == -1  ||  !AudioItem.isSameItem(audioServicePlaylist.getItem(servicePos), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							servicePos = newPlaylist.indexOf(serviceItem);

							if (servicePos == -1)
							{
								// Try the URI as a fallback.
								servicePos = newPlaylist.indexOf(serviceItem.getUri());
							}
						}
						else
						{
							servicePos = -1;
						}
					}

					if (newPlaylist.isValidIndex(servicePos))
					{
						newPlaylist.setCurrentIndex(servicePos);
					}
				}

				// Copying the state lets the new list show paused or playing rows without a new
				// broadcast.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.onPlaylistChanged();
		}
	}

	/**
	 * Shows a Toast notification with the specified message.
	 *
	 * @param message			Text message to show.
	 */
	private void showToast(final String message)
	{
		if (message != null  &&  message.length() > 0)
		{
			// Null or empty messages are ignored. The Toast is created lazily and then reused.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Helper method provides a human-readable string for
	 * ringtone and notification TYPE values.
	 *
	 * @param ringtoneType		The selected type.
	 *
	 * @return					Text for the ringtone type.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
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
			// Only the three RingtoneManager types are supported; callers must not pass any other
			// value.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Sets the total time label on the Now Playing screen.
	 *
	 * @param timeString			Formatted time.
	 */
	private void setTotalTime(final String timeString)
	{
		// The label view is looked up once and cached. onStop does not clear this cache, unlike
		// the title view and the seek bar.
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(timeString);
		}
	}

	/**
	 * Sets the current playback time label on the Now playing screen.
	 *
	 * @param timeString			Formatted time.
	 */
	final void setCurrentTime(String timeString)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(timeString);
		}
	}

	/**
	 * Creates a new playlist and loads it.
	 */
	final void expandPlaylist()
	{
		// Expand and save the playlist file.
		Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114721_PlaylistManager.class);

		// The builder result is handed to the manager through a static before the service starts,
		// so the manager finds it when the EXPAND request arrives. The resource arrays travel by
		// id. With SAVE_AFTER_EXPANDING the result is written to the same JSON file that
		// loadPlaylist reads.
		Playlist playlistExpander = new PlaylistBuilder(this).setPath("Audio114721/playlist_567736_495624_114721").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();

		if (playlistExpander != null)
		{
			// Hand the playlist to the PlaylistManager so it can
			// manage the expansion in a service.
			Audio114721_PlaylistManager.setCurrentPlaylist(playlistExpander);

			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114721_track_files);
			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114721_track_titles);
			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114721_track_descriptions);
			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114721_track_types);
			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114721_playlist.json");
			// The progress started below is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING
			// broadcast handled in the receiver.
			intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// Show a progress indicator for the saving and reloading.
			showProgressIndicator();
		}
		else
		{
			// If the build yields null, the list is refreshed with whatever playlist is already
			// held, which may be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Sets the track title on the Now playing screen.
	 *
	 * @param title					Formatted title.
	 */
	final void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so saved state and the receiver see
		// the latest title.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
		// The menu is made anew, so that the share action's intent follows the now-playing text.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Determines the saved repeat playlist mode.
	 *
	 * @return						RepeatMode.OFF, RepeatMode.ONE_TRACK, or
	 * 								RepeatMode.ALL_TRACKS
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeat = null;

		// Get the repeat mode from preferences, or if no preferences result,
		// from our playlist, if there is one. If not, use the mode from the
		// service.
		final SharedPreferences audioActivityPrefs = this.getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", Context.MODE_PRIVATE);

		if (audioActivityPrefs != null)
		{
			// The stored value must be a RepeatMode name, or valueOf throws
			// IllegalArgumentException. While preferences are available the result is the stored
			// mode or OFF.
			repeat = RepeatMode.valueOf(audioActivityPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// Reached only when getSharedPreferences returned null. Then the playlist, the service and
		// finally OFF are tried in that order.
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Determines the saved shuffle playlist mode.
	 *
	 * @return						PlaylistMode.SEQUENTIAL or PlaylistMode.SHUFFLE
	 */
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode shuffle = null;

		// Get the shuffle mode from preferences, or if no preferences result,
		// from our playlist, if there is one. If not, use the mode from the
		// service.
		final SharedPreferences audioActivityPrefs = this.getSharedPreferences("com.evlevik.djremix.telolet.AudioActivity", Context.MODE_PRIVATE);

		if (audioActivityPrefs != null)
		{
			// The same rule as getRepeatMode: the stored name must be a PlaylistMode constant, and
			// the default is SEQUENTIAL.
			shuffle = PlaylistMode.valueOf(audioActivityPrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				shuffle = audioService.getPlaylistMode();
			}
			else
			{
				shuffle = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Stores the first visible row, its pixel offset and, with a playlist, its player state and
	 * current index in the activity's own preferences. refreshList restores the first two.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		// top is negative when the row is partly scrolled off. Example: row 12 with top -30 is
		// restored by setSelectionFromTop(12, -30) to the same spot.
		int top = (v == null) ? 0 : v.getTop();
		final SharedPreferences saveLoad = this.getPreferences(Context.MODE_PRIVATE);

		if (saveLoad != null)
		{
			final SharedPreferences.Editor editor = saveLoad.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null)
				{
					PlayerState playerState = PlayerState.Stopped;

					playerState = playlist.getPlayerState();

					editor.putString("playerState", playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the position is on disk before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * Checks whether the audio service is playing the current list.
	 *
	 * @return		True if it is playing, false if not.
	 */
	final boolean isPlayingPlaylist()
	{
		// Requires both a bound service and a playlist. matches decides what counts as "this
		// playlist".
		return audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks whether this device is a cell phone.
	 *
	 * @return		True if it's a cell phone, false otherwise.
	 */
	private boolean hasPhoneService()
	{
		// If the phone type is none, then this can't be a cell phone.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone, so the ringtone option stays offered.
		return manager == null  ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates a share intent with the current song, if any.
	 *
	 * @return	The intent to share.
	 */
	private Intent createShareIntent()
	{
		// Text priority: the service's now-playing text, with the no-track text excluded, plus the
		// URI when the item shows it; otherwise the playlist's current item; otherwise the app
		// name.
		String nowPlaying = "";

		if (audioService != null  &&  audioService.isPrepared())
		{
			// Include the service's now playing text, if any.
			final String statusText = audioService.getNowPlayingText();
			final String noTrack = getString(R.string.no_track);

			// The no-track placeholder is not worth sharing, so it is skipped like empty text.
			if (statusText != null  &&  statusText.length() > 0  &&  !statusText.equals(noTrack))
			{
				nowPlaying = getString(R.string.listening_to, statusText);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null  &&  item.hasShareableUri())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying = nowPlaying + " ";
				}

				nowPlaying += item.getUri();
			}
		}
		else if (playlist != null  &&  playlist.getCurrentIndex() != -1)
		{
			// Used only when no track is loaded in the service and the playlist has a current
			// index other than -1.
			final AudioItem playlistItem = playlist.getCurrentItem();
			nowPlaying = describeItem(playlistItem);
		}

		if (nowPlaying.length() == 0)
		{
			// Use the default "Now playing" text.
			nowPlaying = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return shareIntent;
	}

	/**
	 * Shows a progress indicator for "working" state in the action bar.
	 */
	private void showProgressIndicator()
	{
		// Before the menu exists, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			// The menu isn't ready yet; show the progress when it is
			// created.
			progressPending = true;
		}
	}

	/**
	 * Removes the progress indicator from the action bar.
	 */
	final void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		// Cleared in every case, which also drops a request still waiting for the menu.
		progressPending = false;
	}

	/**
	 * Updates the progress bar, the time labels and the play/pause buttons.
	 */
	final void updateProgress()
	{
		// Looked up on every call, because onStop drops the cached seek bar.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null  &&  isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						this.setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentPosition = audioService.getPosition();

					// -1 from the service means the position is unknown and is shown as 0:00. The
					// total time below follows the same rule.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set the total time.
					final int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// If playing, set up the ticker.
					if (audioService.isPlaying())
					{
						// This keeps the display ticking about once a second. Nothing is posted
						// while paused or stopped.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set up change listener in case user adjusts the position
				// the slider.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The bar stays disabled while the service is unbound or plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist to persistent storage.
	 */
	final void savePlaylist()
	{
		// The playlist is handed over through the manager's static before the SAVE request is
		// started. The file name must match loadPlaylist.
		Intent intent = new Intent("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.action.SAVE", null, this, Audio114721_PlaylistManager.class);
		intent.putExtra("com.evlevik.djremix.telolet.PlaylistManager.extra.FILENAME", "Audio114721_playlist.json");
		// Hand the playlist to the PlaylistManager, which writes it to storage.
		Audio114721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// ---------------------------------------------------------------
	// Activity event handler methods
	// ---------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		SherlockActivityLifecycleListener.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				// Play
				if (audioService != null)
				{
					// Set the playlist on the service.
					audioService.setPlaylist(playlist);
					audioService.onPlaylistChanged();

					// Set up an intent to play the item.
					Intent intent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());

					// Play resumes at the playlist's current index, or at 0 without a playlist.
					int position = 0;
					if (playlist != null)
					{
						position = playlist.getCurrentIndex();
					}

					intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", position);
					// PLAYER_TYPE is always 0 here, as in onStart.
					intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				// Pause
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(),
													 null,
													 this,
													 audioService.getClass());

					if (intent != null)
					{
						startService(intent);
					}
				}
			}
			else if (id == R.id.stop)
			{
				// Stop
				if (audioService != null)
				{
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(),
														 null,
														 this,
														 audioService.getClass());

						if (intent != null)
						{
							startService(intent);
						}
					}
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service only while it plays this playlist. Otherwise
				// they just move the selection and redraw the rows.
				if (isPlayingPlaylist())
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
										   null,
										   this,
										   audioService.getClass());

						startService(intent);
					}
				}
				else
				{
					if (playlist != null)
					{
						// Not playing this playlist, just move the selection.
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getNextAction(),
										   null,
										   this,
										   audioService.getClass());

						startService(intent);
					}
				}
				else
				{
					if (playlist != null)
					{
						// Not playing this playlist, just move the selection.
						playlist.next(TrackChangeReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Reads the persisted mode, so the toggle is always relative to what was last
				// saved.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				final RepeatMode currentMode = getRepeatMode();

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (currentMode)
				{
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
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean processed = false;
		// The item id holds the raw list position set in onCreateContextMenu, and the group id
		// selects the action.
		final int index = item.getItemId();

		if (index != -1)
		{
			// positionOffset is added once here, just as onCreateContextMenu adds it when
			// validating, so both see the same playlist index.
			final int position = index + positionOffset;
			AudioItem selectedItem;

			final int group = item.getGroupId();

			switch (group)
			{
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification
				if (notificationEnabled)
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm
				if (alarmEnabled)
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // Share

				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
							// Build a description for the selected item, since it
							// may be different from the "Now playing" item.
							String nowPlaying = describeItem(selectedItem);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ShareHelper.getShareTitle(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						// Start the selected share activity.
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Track Info
				if (playlist != null)
				{
					selectedItem = playlist.getItem(position);

					if (selectedItem != null)
					{
						selectedItem.getType().isLiveStream();
						// The Getting Track Info dialog loads the info.
						gettingTrackItem = selectedItem;
						// Only the item is recorded here. onPrepareDialog starts the actual
						// loading when the progress dialog is shown.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem target = null;
					target = playlist.getItem(position);

					if (target != null  &&  target.isCacheable()  &&  !target.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Bound service: call it directly. Unbound: start it with an intent.
							// The last download flag matches the AUTOPLAY extra used on the
							// unbound path.
							audioCacheService.download(target.getUri(), false, true);
						}
						else
						{
							// Start the cache service to download the track.
							Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", target.getUri());
							intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				break;

			case 12: // Download without playing

				if (playlist != null)
				{
					AudioItem downloadItem;
					downloadItem = playlist.getItem(position);

					if (downloadItem != null  &&  downloadItem.isCacheable()  &&  !downloadItem.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadItem.getUri(), false, false);
						}
						else
						{
							// Start the cache service to download the track.
							Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", downloadItem.getUri());
							intent.putExtra("com.evlevik.djremix.telolet.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			case 13: // Cancel download
				// Cancelling needs a bound cache service; there is no intent path for it.
				if (playlist != null  &&  audioCacheService != null)
				{
					AudioItem eraseItem;
					eraseItem = playlist.getItem(position);

					if (eraseItem != null)
					{
						audioCacheService.cancelDownload(eraseItem.getUri());
					}
				}

				break;

			case 14: // Start At This Track
				playTrackAt(position);
				break;

			case 15: // Start At This Item
				playTrackAt(position);
				break;

			case 16: // Pause this track
				if (audioService != null)
				{
					if (playlist != null  &&  playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
					{
						// Playlist is playing and this item is the currently selected item.
						audioService.onPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
										   null,
										   this,
										   audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // Stop this track
				if (audioService != null)
				{
					if (playlist != null  &&  playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
					{
						// Playlist is playing and this item is the currently selected item.
						audioService.onPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
										   null,
										   this,
										   audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: // Reset this track
				if (audioService != null  &&  playlist != null)
				{
					boolean changed = false;
					boolean isCurrentTrack;
					isCurrentTrack = playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position);

					if (isCurrentTrack)
					{
						// Playlist is playing and this item is the currently selected item.
						audioService.onPlaylistChanged();
						audioService.setAutoResume(false);
						// The playback position is reset only when this row is the service's
						// current item. The cache state is reset in either case when the cache
						// service is bound.
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getEntry(position), 0);
						}

						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getEntry(position), 0);
							changed = true;
						}
					}

					// Rows are redrawn only when something was actually reset.
					if (changed)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete Cached Track
				if (playlist != null)
				{
					AudioItem eraseItem = null;
					eraseItem = playlist.getItem(position);

					if (eraseItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(eraseItem.getUri());
						}
						else
						{
							// Start the cache service to delete the track.
							Intent intent = new Intent("com.evlevik.djremix.telolet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlevik.djremix.telolet.extra.FROM_URI", eraseItem.getUri());
							startService(intent);
						}
					}
				}

				break;

			default:
				// Unknown groups go straight to the superclass result, skipping the processed flag
				// below.
				return super.onContextItemSelected(item);
			}

			// Every known group counts as handled.
			processed = true;
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}

	    return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Lookups and listeners are wired first, then saved state is restored, then the playlist
		// is loaded or built. The content view must be set before the controls stub is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Show and initialize the music controls
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();

			if (musicControlsView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
			else
			{
				TextView titleText = (TextView)musicControlsView.findViewById(R.id.track_title);

				if (titleText != null)
				{
					// If parsing fails, the color from the XML layout stays.
					try
					{
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae)
					{
						// Leave the title as default in XML
					}
				}
			}
		}

		// Set up the button click listeners.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);

		if (shuffleIndicatorBox != null)
		{
			shuffleIndicatorBox.setOnClickListener(this);
		}

		final View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);

		if (repeatIndicatorBox != null)
		{
			repeatIndicatorBox.setOnClickListener(this);
		}

		// The theme index is resolved once and reused by menus and the share text.
		if (themeId == -1)
		{
			themeId = ShareHelper.getDefaultThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			// Set up the home button if there is one.
			ShareHelper.setHomeButton(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			// Apply the theme.
			ShareHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		this.registerForContextMenu(listView);
		// Load the background image.
		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null)
		{
			BackgroundImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio114721_background_image);
		}

		final View backgroundFrosting = findViewById(R.id.background_frosting);

		// 0x7F333333 is ARGB with alpha 0x7F, 127 of 255, so the dark gray frosting lets the
		// background image show through at about half strength.
		if (backgroundFrosting != null)
		{
			// Set the frosting color.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Restore saved properties if any.
		boolean needLoadTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Showing and getting info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a track info request was cut off. The dialog reloads it,
			// and the playlist age limit is lifted below.
			if (gettingTrackItem != null)
			{
				needLoadTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title view text along with statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			// Action bar items
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Playlist
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is never armed on creation.
		pendingAutoPlay = false;

		// If the manager is already loading, its broadcast will deliver the playlist, so no new
		// request is made.
		if (!Audio114721_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114721_track_types, R.array.Audio114721_track_files);

			if (playlistExpandable)
			{
				// The refresh action can expand the playlist.
				needRefreshAction = true;

				// Load the saved playlist if it is less than a day old,
				// or any saved one if track info is being shown.
				final long maxAgeMillisecs = (!showingTrackInfo  &&  !needLoadTrackInfo) ? 86400000L : 0;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. Zero skips the age check.
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Static playlist from the resources.
				playlist = new PlaylistBuilder(this).setPath("Audio114721/playlist_567736_495624_114721").setTracks(this, R.array.Audio114721_track_files, R.array.Audio114721_track_titles, R.array.Audio114721_track_descriptions, R.array.Audio114721_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				// A non-expandable list needs no service round trip and is shown at once.
				refreshList(listView);
			}
		}
		else
		{
			// PlaylistManager service already running.
			if (savedInstanceState == null)
			{
				// Show the refresh action only if the playlist can be
				// expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio114721_track_types, R.array.Audio114721_track_files);
				// Recomputed only on a fresh start; after recreation the restored flags are kept.
				needRefreshAction = playlistExpandable;
			}

			if (Audio114721_PlaylistManager.isExpanding(this))
			{
				// Expanding work is still in progress
				showProgressIndicator();
			}
		}

		// Use the volume buttons to control the Music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layoutView = (LinearLayout)findViewById(R.id.contentLayout);
		SherlockActivityLifecycleListener.onCreate(this, layoutView);
		ActivityInitializer.initialize(this);

		// Note the current display rotation.
		final WindowManager w = ((WindowManager)getSystemService(WINDOW_SERVICE));

		if (w != null)
		{
			final Display d = w.getDefaultDisplay();
			if (d != null)
			{
				// Stays -1 if the window manager or the display is unavailable.
				rotation = d.getRotation();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu comes from the ListView registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position + positionOffset;
	    AudioItem item;

	    if (playlist != null  &&  playlist.isValidIndex(position))
	    {
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	    	if (item != null)
	    	{
				// Items are added with the raw list position as their id; onContextItemSelected
				// adds the offset.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	}

			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled   &&   hasPhoneService())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogConfirmListenerAlt(this)).setOnCancelListener(new DialogCancelListenerAlt(this)).create();
			break;

		// Only the spinner is built here. A managed dialog is created once but prepared on every
		// show, so loading starts in onPrepareDialog.
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog dlgGetting = new ProgressDialog(this);
			dialog = dlgGetting;
			dlgGetting.setMessage(getString(R.string.getting_track_info));
			dlgGetting.setIndeterminate(true);
			dlgGetting.setOnCancelListener(new TaskCancelListenerAlt(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				final ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					// The share text is captured when the menu is created, so it reflects the
					// track playing at that moment.
					final Intent shareIntent = createShareIntent();

					if (shareIntent != null)
					{
						shareActionProvider.setShareIntent(shareIntent);
					}
				}
			}
		}
		else
		{
			// Eliminate the share menu item.
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Show the progress indicator now if it was requested before the
		// menu existed.
		if (needRefreshAction)
		{
			// The item is captured before replaying a progress request left pending in
			// progressPending.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		SherlockActivityLifecycleListener.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null)
		{
			// Cancelling with interruption stops a pending info load from reaching the dialog
			// after the activity is gone.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;

		// The background drawable is released explicitly.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final int trackPosition = position + positionOffset;

		// Positions that the offset makes negative are ignored.
		if (trackPosition >= 0)
		{
			playTrackAt(trackPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		boolean processed = true;
		final int menuItemId = menuItem.getItemId();

		if (menuItemId == R.id.stop)
		{
			// Stop
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(),
												 null,
												 this,
												 audioService.getClass());

				if (intent != null)
				{
					startService(intent);
				}
			}
		}
		else if (menuItemId == R.id.refresh)
		{
			saveListPosition();
			expandPlaylist();
	    }
		else if (menuItemId == R.id.share)
		{
			Intent shareIntent = createShareIntent();

			if (shareIntent != null)
			{
				// Display the share dialog
				startActivity(shareIntent);
			}
		}
		else if (menuItemId == R.id.shuffle_mode_on)
		{
			// The shuffle items are also passed on.
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			// The shuffle items report unprocessed, so ShareHelper and the superclass also see
			// them.
			processed = false;
		}
		else if (menuItemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			processed = false;
		}
		else if (menuItemId == R.id.repeat_mode_off)
		{
			// Repeat choices take effect only with a playlist. Without one they pass on like
			// unknown items.
			if (playlist != null)
			{
				// Set the playlist repeat mode
				setRepeatMode(RepeatMode.OFF, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (menuItemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				// Set the playlist repeat mode
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (menuItemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				// Set the playlist repeat mode
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				processed = false;
			}
		}
		else if (menuItemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else
		{
			processed = false;
		}

		if (!processed)
		{
			// ShareHelper is asked first; the superclass is asked only if it declines.
			processed = ShareHelper.handleOptionsItem(this, menuItem)  ||  super.onOptionsItemSelected(menuItem);
		}

		return processed;
	}

	@Override
	protected void onPause()
	{
		SherlockActivityLifecycleListener.onPause(this);
		super.onPause();

        // Saved on every pause, so returning or recreating lands on the same rows.
        saveListPosition();
		// Cleared here; onRetainNonConfigurationInstance sets it again during a configuration
		// change.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless the dialog is flagged as showing and its view exists.
			if (showingTrackInfo  &&  trackInfoView != null)
			{
				final TextView titleTV = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTV != null)
				{
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0)
					{
						titleTV.setText(trackInfoTitle);
					}
					else
					{
						titleTV.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each optional section shows its heading, line and text only when the value is
				// non-empty, and hides all three otherwise. Artist, album and year are always
				// empty after setTrackInfo.
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
				{
					if (artistHead != null)
					{
						artistHead.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTV != null)
					{
						artistTV.setText(trackInfoArtist);
						artistTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHead != null)
					{
						artistHead.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTV != null)
					{
						artistTV.setVisibility(View.GONE);
					}
				}

				final View albumHead = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
				{
					if (albumHead != null)
					{
						albumHead.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumTV != null)
					{
						albumTV.setText(trackInfoAlbum);
						albumTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHead != null)
					{
						albumHead.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumTV != null)
					{
						albumTV.setVisibility(View.GONE);
					}
				}

				final View yearHead = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
				{
					if (yearHead != null)
					{
						yearHead.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTV != null)
					{
						yearTV.setText(trackInfoYear);
						yearTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHead != null)
					{
						yearHead.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearTV != null)
					{
						yearTV.setVisibility(View.GONE);
					}
				}

				final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTV != null)
					{
						shoutcastTV.setText(trackInfoShoutcast);
						shoutcastTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTV != null)
					{
						shoutcastTV.setVisibility(View.GONE);
					}
				}

				final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTV = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
				{
					if (descriptionHead != null)
					{
						descriptionHead.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTV != null)
					{
						descriptionTV.setText(trackInfoDescription);
						descriptionTV.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (sv != null)
						{
							// Using post causes the scrolling to be executed after layout.
							sv.post(new ScrollToPositionRunnableAlt(this, sv));
						}
					}
				}
				else
				{
					if (descriptionHead != null)
					{
						descriptionHead.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTV != null)
					{
						descriptionTV.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem playlistItem = gettingTrackItem;

			if (playlistItem != null)
			{
				// Live streams: metadata is fetched only when the URI differs from lastPageHtml;
				// otherwise the dialog opens with the empty result.
				if (playlistItem.getType().isLiveStream())
				{
					// Request the stream metadata only if the URI differs
					// from the last one.
					if (hasNewHtml(playlistItem.getUri()))
					{
						gettingTrackItem = playlistItem;
						AudioLoadListenerAlt streamCallback = new AudioLoadListenerAlt(this, playlistItem);
						final MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { playlistItem.getUri() });
					}
					else
					{
						showTrackInfo(playlistItem, LoadResult.empty());
					}
				}
				else
				{
					gettingTrackItem = playlistItem;
					TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, playlistItem);

					if (playlistItem.isAsset())
					{
						// Read the metadata from the asset file.
						final MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;

						try
						{
							String targetPath = playlistItem.getUri();
							// Asset items need a non-null playlist to get the folder; with none yet (a
							// screen recreated while its manager loads) the fallback runs. Example:
							// folder "music" and URI "a.mp3" open "music/a.mp3"; an empty folder
							// opens "a.mp3".
							if (playlist == null)
							{
								throw new IOException("The playlist is not loaded yet");
							}
							final String folder = playlist.getFolder();

							if (folder != null  &&  !"".equals(folder))
							{
								targetPath = folder + "/" + targetPath;
							}

							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(targetPath) });
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							// If the asset cannot be opened, the request state is cleared and the
							// fallback runs after this method returns.
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null)
							{
								// Post the runnable so this method can finish first.
								handler.post(new PlayTrackRunnableAlt2(this, playlistItem));
							}
						}
					}
					else
					{
						// Read the metadata from the remote file.
		 				final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
		 				trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { playlistItem.getUri() });
					}
				}
			}
			else
			{
				// With no pending item, the error path runs posted, not inline.
				if (handler != null)
				{
					// Post the runnable so this method can finish first.
					handler.post(new TrackInfoErrorRunnableAlt(this));
				}
		   	}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu shuffleMenu = menuItem.getSubMenu();

			if (shuffleMenu != null)
			{
				final PlaylistMode shuffleMode = getShuffleMode();
				final int shuffleModeId;

				// The check marks follow the persisted modes, not the playlist's own fields.
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					shuffleModeId = R.id.shuffle_mode_off;
				}
				else
				{
					shuffleModeId = R.id.shuffle_mode_on;
				}

				menuItem = shuffleMenu.findItem(shuffleModeId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();

			if (repeatMenu != null)
			{
				final RepeatMode repeatMode = getRepeatMode();
				final int repeatModeId;

				switch (repeatMode)
				{
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}

				menuItem = repeatMenu.findItem(repeatModeId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. The manager's last status decides
		// between expanding again and reloading a file less than a day old.
		if (playlistExpandable)
		{
			SherlockActivityLifecycleListener.onRestart();

			PlaylistStatus playlistStatus = Audio114721_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again.
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Re-read the file if it's less than a day old.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list can take it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			// Restore the saved list state.
			getListView().onRestoreInstanceState(listState);
			// Applied once, then dropped, so later resumes use the saved preference position from
			// refreshList.
			listState = null;
		}

		SherlockActivityLifecycleListener.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// Save the list state.
		listState = getListView().onSaveInstanceState();
		// The list state is kept in the field too, so it can be applied in onResume without a
		// restore.
		savedState.putParcelable("listState", listState);

		if (gettingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		// The key strings in this method must match those read in onCreate and
		// onRestoreInstanceState.
		savedState.putString("LastBad7Html", lastPageHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info dialog.
		if (showingTrackInfo  &&  trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			// The scroll position is saved only while the dialog shows; otherwise onCreate
			// restores 0.
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		// Action bar items
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		// Together with StartProgressWhenActionReady, this rebuilds the refresh item and any
		// pending progress after recreation.
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Playlist
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		SherlockActivityLifecycleListener.onStart(this);
		ShareHelper.refreshActionBar(getSupportActionBar(), themeId);
		// Read again on every start, so a preference change takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media player service if needed.
		if (!serviceConnected  &&  !bindingInProgress)
		{
			// Binding starts the service if needed. The connection callback sets serviceConnected.
			bindingInProgress = true;
			final Intent intent = new Intent("com.evlevik.djremix.telolet.audio.action.START",
											 null,
											 this,
											 AudioService.class);
			intent.putExtra("com.evlevik.djremix.telolet.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the intent receiver for service state updates.
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and clears the field, so registrations pair up across start and stop.
			IntentFilter intentFilter = new IntentFilter("com.evlevik.djremix.telolet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evlevik.djremix.telolet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio114721$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up the intent receiver for set ringtone requests.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.evlevik.djremix.telolet.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio114721$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Set up the intent receiver for playlist manager requests.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.evlevik.djremix.telolet.Audio114721.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio114721$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
			{
				this.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Draws the current position right away instead of waiting for the first broadcast.
		this.updateProgress();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only expandable playlists are written back, and never while the manager is already
		// saving.
		if (playlistExpandable)
		{
			// Save the playlist unless the Playlist Manager is already
			// saving it.
			if (!Audio114721_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

	   if (loadTask != null)
	   {
		   // Interrupts a running load so it does not outlive the visible activity.
		   loadTask.cancel(true);
		   loadTask = null;
	   }

	   // Unbind from the audio service if connected.
	   if (serviceConnected  ||  bindingInProgress)
	   {
		   // A bind still pending is undone too, so no connection outlives the screen.
		   this.unbindService(audioConnection);
		   serviceConnected = false;
		   bindingInProgress = false;
	   }

	   if (audioServiceReceiver != null)
	   {
		   this.unregisterReceiver(audioServiceReceiver);
		   audioServiceReceiver = null;
	   }

	   if (ringtoneReceiver != null)
	   {
		   this.unregisterReceiver(ringtoneReceiver);
		   ringtoneReceiver = null;
	   }

	   if (playlistManagerReceiver != null)
	   {
		   this.unregisterReceiver(playlistManagerReceiver);
		   playlistManagerReceiver = null;
	   }

	   // The views are re-looked up on the next start, and updateProgress refreshes the title.
	   trackTitleView = null;

	   seekBar = null;
	   // Also drops any pending progress request, since the menu may be rebuilt.
	   hideProgressIndicator();
	   SherlockActivityLifecycleListener.onStop(this);
	}
}
