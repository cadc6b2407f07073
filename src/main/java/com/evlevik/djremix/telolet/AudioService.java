package com.evlevik.djremix.telolet;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, with one MediaPlayer. It is bound by the screens and
 * started by their play, pause, stop, previous and next intents, and reports what it does with
 * broadcasts: STATE_CHANGED (the PlayerState name), NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR. At the end of a track the playlist's repeat mode decides what follows.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	private static final String PREFIX = "com.evlevik.djremix.telolet.";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

	private MediaPlayer player;
	private Playlist playlist;
	/** the item the player holds, or last held */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared;
	private boolean firstStart = true;
	/** set when focus loss paused the player, so focus gain resumes it */
	private boolean autoResume;
	private String nowPlayingText;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(TrackChangeReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		player.release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** A playlist just handed over takes the player's state for its current row. */
	public void onPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** True until the first play request. */
	public boolean isFirstStart() {
		return firstStart;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True while the player holds an item that is not bundled with the app. */
	public boolean isStreaming() {
		return prepared && currentItem != null && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** In milliseconds, or -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds, or -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			send(intent);
		}
	}

	/** The playlist's repeat mode, which the end of a track follows. */
	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Plays the playlist's row; a row out of range means the first track of the play order. The
	 * track the player already holds is resumed if paused and left playing if playing.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		firstStart = false;
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else {
			playlist.setCurrentIndex(-1);
			if (!playlist.next(TrackChangeReason.MANUAL)) {
				return;
			}
		}
		if (prepared && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		playCurrent();
	}

	private void resume() {
		requestFocus();
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		player.reset();
		prepared = false;
		nowPlayingText = getString(R.string.no_track);
		setState(PlayerState.Stopped);
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		stopSelf();
	}

	/** Loads the playlist's current item; onPrepared starts it. */
	private void playCurrent() {
		currentItem = playlist.getCurrentItem();
		player.reset();
		prepared = false;
		String title = currentItem.getTitle();
		nowPlayingText = title != null && title.length() > 0 ? title : currentItem.getUri();
		send(new Intent(BROADCAST_TRACK_CHANGED));
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlayerState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.getFolder();
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.getUri() : currentItem.getUri();
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.getUri());
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		requestFocus();
		mp.start();
		setState(PlayerState.Playing);
	}

	/** Goes on as the playlist's repeat mode says, or stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(TrackChangeReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** Stops, then reports the track that could not be played. */
	private void fail() {
		String text = nowPlayingText;
		stop();
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, text)));
	}

	/** A short loss of focus pauses and lets focus gain resume, unless the user acts meanwhile. */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlayerState.Paused) {
				resume();
			}
			autoResume = false;
		} else if (state == PlayerState.Playing) {
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void requestFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		send(intent);
	}

	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
