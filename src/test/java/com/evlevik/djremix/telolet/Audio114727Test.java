package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of issue 8 on Audio114727, through the running screen; Audio114731Test runs the same on
 * its screen. Stream status pages come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio114727Test {
	private final PausedExecutorService tasks = new PausedExecutorService();
	private HttpServer server;
	ScreenHost host;
	Activity screen;
	String[] titles;

	String name() {
		return "Audio114727";
	}

	Playlist playlist() {
		return ((Audio114727) screen).playlist;
	}

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html><body>12,1,40,100,30,128,Club Mix</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = new ScreenHost();
		screen = host.launch(name());
		titles = screen.getResources().getStringArray(array("titles"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void opensByNameWithItsOwnTracks() {
		String label = screen.getString(screen.getResources().getIdentifier(name() + "_playlist_name", "string", screen.getPackageName()));
		assertEquals("title: " + label + "\nrow 1: " + titles[0] + "\nrow 2: " + titles[1] + "\nrow 3: " + titles[2]
				+ "\nnow playing: \ntime: 0:00 / 0:00\nshows: play\n", host.describe());
	}

	@Test
	public void tapPlaysAndTheControlsActOnIt() {
		tap(0);
		assertTrue(host.describe().endsWith("now playing: " + titles[0] + "\ntime: 0:00 / 0:01\nshows: pause\n"));
		click(R.id.pause);
		assertTrue(host.describe().endsWith("shows: play\n"));
		// Paused, the time blinks; playing, it stays shown.
		View time = screen.findViewById(R.id.time_current);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertTrue(host.describe().endsWith("shows: pause\n"));
		click(R.id.next);
		assertTrue(host.describe().contains("now playing: " + titles[1] + "\n"));
		click(R.id.prev);
		assertTrue(host.describe().contains("now playing: " + titles[0] + "\n"));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		host.idle();
		assertEquals(1000, host.service(AudioService.class).getPosition());
		assertTrue(host.describe().contains("time: 0:01 / 0:01\n"));
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(host.describe().endsWith("now playing: \ntime: 0:00 / 0:01\nshows: play\n"));
	}

	@Test
	public void shuffleAndRepeatToggleAndPersistAndAnEndedTrackFollowsRepeat() {
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		host.controller.recreate();
		host.idle();
		screen = host.activity();
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals(RepeatMode.ALL_TRACKS, playlist().getRepeatMode());

		click(R.id.indicator_shuffle_box);
		tap(2);
		host.advance(2100);
		assertTrue(host.describe().contains("now playing: " + titles[0] + "\n"));
		click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		tap(2);
		host.advance(2100);
		assertTrue(host.describe().endsWith("shows: play\n"));
	}

	@Test
	public void trackInfoShowsTagsDescriptionOrStreamStatusAndAboutOpens() throws Exception {
		DataSource track = DataSource.toDataSource("asset@" + screen.getAssets().openFd(playlist().getFolder() + "/track1.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Horn Band");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		contextMenu(0, "Track Info");
		tasks.runAll();
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals("Horn Band", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals(screen.getResources().getStringArray(array("descriptions"))[0], text(info, R.id.description_text));
		info.dismiss();

		playlist().getItems().set(1, item("http://127.0.0.1:" + server.getAddress().getPort() + "/live", AudioItem.Type.STREAM));
		contextMenu(1, "Track Info");
		tasks.runAll();
		host.idle();
		info = ShadowDialog.getLatestDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Live" + nl + nl + "Club Mix", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Listeners: 12 current, 30 unique"));
		info.dismiss();

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void soundsBecomeDefaultsWithTheirRefusalsAndShareSendsTheScreensText() {
		ShadowEnvironment.setExternalStorageState("mounted");
		Robolectric.setupContentProvider(RingtoneShareTest.MediaStand.class, MediaStore.AUTHORITY);
		String[] entries = { "Set as Ringtone", "Set as Notification Sound", "Set as Alarm Sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			contextMenu(i, entries[i]);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
		ShadowEnvironment.setExternalStorageState("removed");
		contextMenu(0, "Set as Alarm Sound");
		assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("mounted");
		playlist().getItems().set(1, item("http://127.0.0.1:9/live", AudioItem.Type.STREAM));
		contextMenu(1, "Set as Notification Sound");
		assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(openContextMenu(0).contains("Set as Ringtone"));
		ShadowDialog.getLatestDialog().dismiss();

		contextMenu(0, "Share");
		assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to DJ Remix Telolet", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + titles[2], sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenTakesTheLoadedList() throws Exception {
		Playlist shown = playlist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.idle();
		Playlist expanded = playlist();
		assertNotSame(shown, expanded);
		assertEquals(3, expanded.size());
		assertTrue(screen.getFileStreamPath(name() + "_playlist.json").exists());

		String prefix = "com.evlevik.djremix.telolet.";
		screen.startService(new Intent(prefix + name() + ".PlaylistManager.action.LOAD", null, screen, Class.forName(prefix + name() + "_PlaylistManager"))
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", name() + "_playlist.json")
				.putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		host.idle();
		assertNotSame(expanded, playlist());
		assertEquals(expanded.getItem(2).getTitle(), playlist().getItem(2).getTitle());
		assertTrue(host.describe().contains("row 3: " + titles[2] + "\n"));
		tap(1);
		assertSame(playlist(), host.service(AudioService.class).getPlaylist());
	}

	private int array(String kind) {
		return screen.getResources().getIdentifier(name() + "_track_" + kind, "array", screen.getPackageName());
	}

	private void tap(int row) {
		ListView list = screen.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(row), row, row);
		host.idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses a row and picks the context menu's entry with that title. */
	private void contextMenu(int row, String title) {
		int index = openContextMenu(row).indexOf(title);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		host.idle();
	}

	private List<String> openContextMenu(int row) {
		((ListView) screen.findViewById(android.R.id.list)).getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			offered.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
		}
		return offered;
	}

	private static AudioItem item(String uri, AudioItem.Type type) {
		return new AudioItem(uri, "Live", null, null, null, null, null, type);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
