/*
 * Checks how AudioService picks what plays next, using a playlist of three asset tracks. The media
 * player shadow reports every source as 1000 ms long, so endTrack idles the main looper for 1000
 * ms to let the current track finish and the service choose the next one. send delivers a play,
 * previous or next intent with a track index and idles. The tests then read the playlist's current
 * index and the service state.
 */
package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService's own rules: what follows the end of a track, and where previous and next stop. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo(1000, 0): each source lasts 1000 ms and prepares with no delay, which matches
		// the idle length in endTrack.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		List<AudioItem> items = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// Only file name, title and type are set; the other five fields stay null.
			items.add(new AudioItem("track" + i + ".ogg", "Track " + i, null, null, null, null, null, AudioItem.Type.ASSET));
		}
		playlist = new Playlist("Audio114717/playlist_567736_495624_114717", items);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		// send puts the index in every intent; the shuffle test passes -1 to start from the drawn
		// order rather than a fixed row.
		intent.putExtra("com.evlevik.djremix.telolet.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the playing track run to its end; returns the row playing next, or -1 once stopped. */
	private int endTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return service.isPlaying() ? playlist.getCurrentIndex() : -1;
	}

	@Test
	public void endOfTrackInOrderFollowsRepeatMode() {
		send(service.getPlayAction(), 0);
		// With repeat off, rows run 0, 1, 2 and then play stops.
		assertEquals(1, endTrack());
		assertEquals(2, endTrack());
		assertEquals(-1, endTrack());
		assertEquals(PlayerState.Stopped, service.getState());

		// ONE_TRACK replays row 1; ALL_TRACKS then wraps from row 2 back to row 0.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		assertEquals(1, endTrack());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		assertEquals(0, endTrack());
	}

	@Test
	public void endOfTrackInShuffleWalksTheShuffledOrder() {
		// A playlist put in shuffle mode, as a loaded one is, walks a drawn order. Half the draws give
		// an order that no walk in row order gives (not 0 1 2 from some row).
		List<Integer> order = Arrays.asList(0, 1, 2);
		// (second - first + 2) % 3 is 0 exactly when the second row follows the first in row
		// order, e.g. 2 0 1 gives (0+2-2)%3 = 0 and is drawn again, while 0 2 1 gives 1 and is
		// kept. The starting 0 1 2 gives 0, so at least one draw is made.
		for (int i = 0; i < 50 && (order.get(1) + 2 - order.get(0)) % 3 == 0; i++) {
			playlist = new Playlist(playlist.getId(), playlist.getItems());
			playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
			order = new ArrayList<>();
			// From a fresh shuffled playlist, each next call moves to another row of the drawn
			// order until it returns false.
			while (playlist.next(TrackChangeReason.MANUAL)) {
				order.add(playlist.getCurrentIndex());
			}
		}
		// Each draw is kept with chance 1/2, so all 50 failing has chance 1/2^50.
		assertNotEquals("shuffle draws other orders", 0, (order.get(1) + 2 - order.get(0)) % 3);
		service.setPlaylist(playlist);
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), -1);
		// Under ALL_TRACKS the fourth step wraps back to the first drawn row.
		assertEquals(Arrays.asList(order.get(0), order.get(1), order.get(2), order.get(0)),
				Arrays.asList(playlist.getCurrentIndex(), endTrack(), endTrack(), endTrack()));

		service.setRepeatMode(RepeatMode.OFF);
		// With repeat off, the same order plays three tracks and then stops.
		send(service.getPlayAction(), -1);
		assertEquals(order.get(0), (Integer) playlist.getCurrentIndex());
		endTrack();
		endTrack();
		assertEquals(-1, endTrack());
	}

	@Test
	public void previousAndNextStopAtTheEndsUnlessRepeatingAll() {
		send(service.getPlayAction(), 0);
		// Previous on row 0 stays on row 0, and next on row 2 stays on row 2 while playing goes
		// on.
		send(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction(), 0);
		send(service.getNextAction(), 0);
		send(service.getNextAction(), 0);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(PlayerState.Playing, service.getState());

		// Under ALL_TRACKS, next and previous wrap around the ends.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPreviousAction(), 0);
		assertEquals(2, playlist.getCurrentIndex());
	}
}
