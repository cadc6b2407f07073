/*
 * Runs a set of user-level playback checks against one launched screen; each concrete subclass
 * supplies screen(), the simple name of that screen's launcher activity. open builds a fresh
 * ScreenHost, launches the screen and loads the string array named after it plus _track_titles,
 * which the row, title and next/prev checks index into. Each action goes through tap or click,
 * which idle the host afterwards so that the main looper and any started services settle before
 * the assertion. Time is moved with host.advance, which moves the main looper's clock, and the
 * durations the host registered for the bundled tracks decide when a track ends.
 */
package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The playing jobs of a screen, tried as a user would: each screen's test names its screen, since
 * each screen's code is its own copy. Bundled tracks last 1.5 s, 1 s and 2 s (the assets).
 */
public abstract class ScreenTest {
	/**
	 * Fresh for each test; tests that relaunch reassign screen but keep the same host.
	 */
	ScreenHost host;
	Activity screen;
	String[] titles;

	/**
	 * Simple name of the launcher activity: launch matches it against the end of the activity
	 * class name, and it also names the titles array.
	 */
	abstract String screen();

	@Before
	public void open() throws Exception {
		host = new ScreenHost();
		screen = host.launch(screen());
		// getIdentifier returns 0 for a missing array and getStringArray then throws, so a screen
		// without its titles resource fails in setup.
		titles = screen.getResources().getStringArray(
				screen.getResources().getIdentifier(screen() + "_track_titles", "array", screen.getPackageName()));
	}

	@Test
	public void opensWithItsTracksListed() {
		String shown = host.describe();
		for (int i = 0; i < titles.length; i++) {
			// Rows are numbered from 1 in describe's output, so titles[0] must appear as row 1.
			assertTrue(shown, shown.contains("row " + (i + 1) + ": " + titles[i]));
		}
		assertTrue(shown, shown.contains("shows: play"));
		// Before anything plays, the pause control is gone and the seek bar is disabled.
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
	}

	@Test
	public void tappingARowPlaysIt() {
		tap(1);
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(host.describe().contains("shows: pause"));
		// The second track lasts 1 s, so its total time reads 0:01.
		assertEquals("0:01", text(R.id.time_total));
		tap(0);
		// 1100 ms into the 1.5 s first track, the current time reads 0:01 and the track has not
		// yet ended.
		host.advance(1100);
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void controlsActOnThePlayer() {
		tap(0);
		// Pauses 600 ms in, so the resumed position can be checked against that value.
		host.advance(600);
		click(R.id.pause);
		assertTrue(host.describe().contains("shows: play"));
		boolean hidden = false;
		// Four 500 ms steps span two seconds; the test only needs the current time to be hidden in
		// at least one of them.
		for (int i = 0; i < 4; i++) {
			host.advance(500);
			hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		assertTrue("the time blinks while paused", hidden);
		click(R.id.play);
		assertTrue(host.describe().contains("shows: pause"));
		assertTrue("play resumes where pause stopped", host.service(AudioService.class).getPosition() >= 600);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		assertEquals(titles[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles[0], text(R.id.track_title));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly, as a user drag would (fromUser is true), to seek to 1200
		// ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		host.idle();
		assertEquals(1200, host.service(AudioService.class).getPosition());
		// Stop must reset the time to 0:00, drop the first title from the heading and show play
		// again.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertEquals("0:00", text(R.id.time_current));
		assertFalse(text(R.id.track_title).contains(titles[0]));
		assertTrue(host.describe().contains("shows: play"));
	}

	@Test
	public void shuffleAndRepeatToggleAndPersist() throws Exception {
		// Keeps the shuffle-off drawable for comparison after toggling.
		Drawable sequential = indicator(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle_box);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertFalse(sameImage(sequential, indicator(R.id.indicator_shuffle)));
		// Repeat cycles one, all, off and back to one; each step pairs the expected toast with the
		// indicator drawable.
		int[][] steps = { { R.string.repeating_current_song, R.drawable.ic_indicator_repeat_one },
				{ R.string.repeating_all_songs, R.drawable.ic_indicator_repeat_all },
				{ R.string.repeat_is_off, R.drawable.ic_indicator_repeat_off },
				{ R.string.repeating_current_song, R.drawable.ic_indicator_repeat_one } };
		for (int[] step : steps) {
			click(R.id.indicator_repeat_box);
			assertEquals(screen.getString(step[0]), ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], shadowOf(indicator(R.id.indicator_repeat)).getCreatedFromResId());
		}
		// Destroys and relaunches, so the shuffle and repeat choices must come from stored state
		// rather than the old activity.
		host.controller.pause().stop().destroy();
		screen = host.launch(screen());
		assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(indicator(R.id.indicator_repeat)).getCreatedFromResId());
		assertFalse(sameImage(sequential, indicator(R.id.indicator_shuffle)));
		// Builds the options menu by hand and prepares it, so the checked items reflect the
		// restored modes.
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		// The menu items set the modes too; afterwards the service must report ALL_TRACKS and the
		// shuffle image must be back to its off state.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(sameImage(sequential, indicator(R.id.indicator_shuffle)));
		assertEquals(RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
	}

	@Test
	public void aTrackThatEndsMovesOnAsRepeatSays() {
		tap(0);
		// 1600 ms passes the 1.5 s end of track 0, so with the starting repeat mode playback moves
		// on to track 1.
		host.advance(1600);
		assertEquals(titles[1], text(R.id.track_title));
		// One click sets repeat-one, as the toggle order above shows; the 1100 ms that follow pass
		// the end of the 1 s track 1.
		click(R.id.indicator_repeat_box);
		host.advance(1100);
		assertEquals("repeat one plays the same track again", titles[1], text(R.id.track_title));
		assertTrue(host.describe().contains("shows: pause"));
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void leavingAndComingBackRestoresTheState() throws Exception {
		ListView list = screen.findViewById(android.R.id.list);
		list.setSelection(titles.length - 1);
		host.idle();
		// Records the first visible row and its top offset, so the exact scroll can be compared
		// after the relaunch.
		String position = list.getFirstVisiblePosition() + "/" + list.getChildAt(0).getTop();
		assertFalse("the small screen scrolls the list", position.equals("0/0"));
		tap(1);
		// Stopping and starting without destroying must keep the playing track.
		host.controller.pause().stop();
		host.idle();
		host.controller.start().resume();
		host.idle();
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(host.describe().contains("shows: pause"));
		// recreate replaces the activity, so screen is read again from the controller.
		host.controller.recreate();
		screen = host.activity();
		host.idle();
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(host.describe().contains("shows: pause"));
		// After a full destroy and relaunch, the list's scroll must match the recorded position.
		host.controller.pause().stop().destroy();
		screen = host.launch(screen());
		list = screen.findViewById(android.R.id.list);
		assertEquals(position, list.getFirstVisiblePosition() + "/" + list.getChildAt(0).getTop());
	}

	@Test
	@Config(qualifiers = "w320dp")
	public void theControlsAndTextFitAndReadOnAPhone() {
		View box = screen.findViewById(R.id.indicator_repeat_box);
		int[] at = new int[2];
		box.getLocationInWindow(at);
		int width = screen.getWindow().getDecorView().getWidth();
		// The repeat box must have a width and lie wholly inside the window width on a 320dp
		// phone.
		assertTrue(at[0] + "+" + box.getWidth() + " of " + width, box.getWidth() > 0 && at[0] >= 0 && at[0] + box.getWidth() <= width);
		int colour = ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor();
		// A channel sum above 3 * 0x80 means the current-time text is light, averaging above
		// mid-grey per channel.
		assertTrue(Integer.toHexString(colour), Color.red(colour) + Color.green(colour) + Color.blue(colour) > 3 * 0x80);
	}

	void tap(int row) {
		ListView list = screen.findViewById(android.R.id.list);
		// Clicks by position through the shadow, so the row need not be on screen, then idles.
		shadowOf(list).performItemClick(row);
		host.idle();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Drawable indicator(int id) {
		return ((ImageView) screen.findViewById(id)).getDrawable();
	}

	private static boolean sameImage(Drawable a, Drawable b) {
		// Two drawables count as the same image when they were created from the same resource id.
		return shadowOf(a).getCreatedFromResId() == shadowOf(b).getCreatedFromResId();
	}
}
