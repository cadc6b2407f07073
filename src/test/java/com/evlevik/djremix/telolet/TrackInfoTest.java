package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Track info (context menu, progress dialog 3, info dialog 2) and About on Audio114717, through the
 * running screen. The tasks' background work runs when the test lets it (runTasks); remote items
 * and stream status pages come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/**
	 * Asset folder of the screen's bundled tracks; assetSource opens files under it to find their
	 * offsets.
	 */
	private static final String FOLDER = "Audio114717/playlist_567736_495624_114717/";

	/**
	 * Holds the AsyncTask work until runTasks, so a test can act while the progress dialog is up
	 * and before the result arrives.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private ScreenHost host;
	private Audio114717 screen;
	private HttpServer server;
	private String base;
	/**
	 * volatile because the server's handler threads read it while the test thread changes it.
	 */
	private volatile boolean statusPage = true;

	@Before
	public void setUp() throws Exception {
		// Must run before launch so that every task the screen starts goes to this executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Port 0 asks for any free port; base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Comma-separated status fields; the stream assertions show how they are read: 12
			// current, 40 peak, 100 maximum, 30 unique, 128 kbps, then the song title, which
			// itself contains a comma.
			byte[] body = "<html><body>12,1,40,100,30,128,DJ Mix, Part 2</body></html>".getBytes("UTF-8");
			// A length of -1 means no body, which is why the write is skipped for the 404.
			exchange.sendResponseHeaders(statusPage ? 200 : 404, statusPage ? body.length : -1);
			if (statusPage) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new ScreenHost();
		screen = (Audio114717) host.launch("Audio114717");
	}

	@After
	public void tearDown() {
		// Stops at once, with no delay, at the end of each test.
		server.stop(0);
	}

	@Test
	public void bundledTracksShowTheirOwnTagsAndDescription() throws Exception {
		// Tags are keyed by the same asset@offset source the player uses, so the retriever finds
		// them for the bundled files.
		tag(assetSource("track1.ogg"), "Horn Band", "Telolet Hits", "2016");
		// Null album and year for track2 let the test check that empty fields are hidden.
		tag(assetSource("track2.ogg"), "Echo Crew", null, null);

		trackInfo(0);
		// Until runTasks, the progress dialog is the latest dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		runTasks();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Horn Intro", text(info, R.id.title_text));
		assertEquals("Horn Band", text(info, R.id.artist_text));
		assertEquals("Telolet Hits", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("A 1.5 second tone at 440 Hz.", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

		info.dismiss();
		trackInfo(1);
		runTasks();
		info = ShadowDialog.getLatestDialog();
		assertEquals("Horn Echo", text(info, R.id.title_text));
		assertEquals("Echo Crew", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("A 1 second tone at 494 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void remoteItemShowsItsTagsAndStreamShowsItsStatus() throws Exception {
		// Replaces the playlist with a REMOTE file and a STREAM, both served by the local server.
		useItems(item(base + "/song.ogg", "Remote Song", AudioItem.Type.REMOTE), item(base + "/live", "Radio", AudioItem.Type.STREAM));
		// A remote item's tags are keyed by its URL.
		tag(DataSource.toDataSource(base + "/song.ogg"), "Net Artist", "Net Album", "1999");

		trackInfo(0);
		runTasks();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Remote Song", text(info, R.id.title_text));
		assertEquals("Net Artist", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));

		info.dismiss();
		trackInfo(1);
		runTasks();
		info = ShadowDialog.getLatestDialog();
		// The dialog text uses the platform line separator, so the expectations are built from it.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "DJ Mix, Part 2", text(info, R.id.title_text));
		assertEquals("Status: online" + nl + "Listeners: 12 current, 30 unique" + nl + "Peak listeners: 40" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cancelShowsNothingAndFailuresFallBackToTheItem() throws Exception {
		trackInfo(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling before the task runs: once the results are delivered, no new dialog may
		// appear.
		progress.cancel();
		host.idle();
		runTasks();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());

		// An asset that cannot be opened, a server that does not answer, a server with no status page.
		int closed = closedPort();
		// Each of the three failures below must still show a dialog, filled from the item alone.
		useItems(item("missing.ogg", "Lost", AudioItem.Type.ASSET), item("http://127.0.0.1:" + closed + "/live", "Silent", AudioItem.Type.STREAM),
				item(base + "/live", "Plain", AudioItem.Type.STREAM));
		statusPage = false;
		for (int row = 0; row < 3; row++) {
			trackInfo(row);
			runTasks();
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			// Each failure falls back to the item's own title and hides the status text.
			assertEquals(screen.playlist.getItem(row).getTitle(), text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			info.dismiss();
			// Only a server that has no status page marks the stream.
			assertEquals(row == 2 ? base + "/live" : null, screen.lastBad7Html);
		}
		// The marked stream is not asked again: its dialog shows at once.
		trackInfo(2);
		// Nothing is queued, so the dialog came without a request to the server.
		assertFalse(tasks.hasQueuedTasks());
		assertEquals("Plain", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void openDialogKeepsFieldsAndScrollAcrossRotation() throws Exception {
		StringBuilder longText = new StringBuilder();
		// 80 lines make the description long enough for the scroll view to scroll by 300 px.
		for (int i = 0; i < 80; i++) {
			longText.append("Line ").append(i).append('\n');
		}
		// The sixth constructor argument carries the long text, which reappears as the
		// description.
		useItems(new AudioItem(base + "/live", "Radio", null, null, null, longText.toString(), null, AudioItem.Type.STREAM));
		trackInfo(0);
		runTasks();
		Dialog before = ShadowDialog.getLatestDialog();
		ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 300);
		assertEquals(300, scroll.getScrollY());

		// Recreate replaces the activity; with ManagedDialogs, Android's own code saves and
		// restores the managed dialog.
		host.controller.recreate();
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// It is a new dialog object, yet its fields, status and scroll offset must match the old
		// one.
		assertNotSame(before, info);
		assertTrue(info.isShowing());
		assertTrue(text(info, R.id.title_text).endsWith("DJ Mix, Part 2"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
		assertEquals(longText.toString(), text(info, R.id.description_text));
		assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
	}

	/** Recreated while its manager loads, so with no playlist yet: a bundled track's info shows the item. */
	@Test
	public void askedAsTheListLoadsAndRecreatedShowsTheItem() {
		trackInfo(0);
		// Writes LOADING into the manager's stored status before recreation.
		screen.getSharedPreferences("com.evlevik.djremix.telolet.Audio114717.PlaylistManager", 0).edit()
				.putString("STATUS", "LOADING").commit();
		host.controller.recreate();
		host.idle();
		assertEquals("Horn Intro", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void aboutShowsNameVersionDeveloperAndCopyright() {
		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About DJ Remix Telolet", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
		assertEquals("Copyright 2016", text(about, R.id.copyright));
	}

	/** Long-press on a row, then the context menu's Track info item. */
	private void trackInfo(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Builds the context menu directly for the row instead of long-pressing; the menu info
		// carries the row as both position and id.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(screen.getListView(), row, row));
		MenuItem item = menu.getItem(0);
		// Track Info must be the first entry.
		assertEquals("Track Info", item.getTitle().toString());
		screen.onContextItemSelected(item);
		host.idle();
	}

	/** Lets the background tasks run, then delivers their results. */
	private void runTasks() {
		// runAll runs the background parts; idle then delivers their results on the main looper.
		tasks.runAll();
		host.idle();
	}

	private void useItems(AudioItem... items) {
		// Replaces the screen's playlist; the info requests read items from it by row.
		screen.playlist = new Playlist("test", Arrays.asList(items));
	}

	private static AudioItem item(String uri, String title, AudioItem.Type type) {
		return new AudioItem(uri, title, null, null, null, null, null, type);
	}

	private DataSource assetSource(String file) throws Exception {
		// The asset's offset names the track just as ScreenHost's file-descriptor transform does,
		// so tags and durations line up.
		return DataSource.toDataSource("asset@" + screen.getAssets().openFd(FOLDER + file).getStartOffset());
	}

	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private static int closedPort() throws Exception {
		// Binds a free port and closes it on return, so nothing should be listening when the test
		// connects to it.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return probe.getLocalPort();
		}
	}

	/**
	 * Android's own managed dialogs: Robolectric's showDialog prepares a dialog only when it creates
	 * it and keeps it out of the saved state; Android prepares it on every show and restores it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow stands for; the reflector calls go to its real methods.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// @Direct calls Activity's own showDialog, bypassing the shadow, so Android's
			// managed-dialog code prepares the dialog and records it.
			return Reflector.reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			// Dismiss and remove also go to Android's own code, so its record of managed dialogs
			// stays consistent with showDialog.
			Reflector.reflector(Real.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Reflector.reflector(Real.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
