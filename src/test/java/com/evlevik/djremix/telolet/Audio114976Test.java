package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

/** Issue 9's jobs on Audio114976, tried as a user would; Audio116998Test runs them on its screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio114976Test {
	private final PausedExecutorService tasks = new PausedExecutorService();
	ScreenHost host;
	Activity screen;
	String[] titles;

	String name() {
		return "Audio114976";
	}

	@Before
	public void setUp() throws Exception {
		// A new app has no share-history models yet (the registry is static); one app takes shared text.
		Field models = ActivityChooserModel.class.getDeclaredField("sDataModels");
		models.setAccessible(true);
		((Map<?, ?>) models.get(null)).clear();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowEnvironment.setExternalStorageState("mounted");
		Robolectric.setupContentProvider(RingtoneShareTest.MediaStand.class, MediaStore.AUTHORITY);
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Send";
		host = new ScreenHost();
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		screen = host.launch(name());
		titles = screen.getResources().getStringArray(res("array", name() + "_track_titles"));
	}

	@Test
	public void opensByNameWithItsOwnTracks() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			rows.append("row ").append(i + 1).append(": ").append(titles[i]).append('\n');
		}
		assertEquals("title: " + screen.getString(res("string", name() + "_playlist_name")) + "\n" + rows
				+ "now playing: \ntime: 0:00 / 0:00\nshows: play\n", host.describe());
	}

	@Test
	public void controlsAndTheSeekBarDriveTheService() {
		row(0);
		shows(titles[0], "pause");
		host.advance(1000);
		assertTrue(host.describe().contains("time: 0:01 /"));
		// While paused the time blinks; playing shows it again.
		tap(R.id.pause);
		shows(titles[0], "play");
		View time = screen.findViewById(R.id.time_current);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.advance(500);
		tap(R.id.play);
		shows(titles[0], "pause");
		assertEquals(View.VISIBLE, time.getVisibility());
		tap(R.id.next);
		shows(titles[1], "pause");
		tap(R.id.prev);
		shows(titles[0], "pause");
		SeekBar bar = screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		host.idle();
		assertTrue(host.describe().contains("time: 0:01 /"));
		// The first track (1.5 s) ends and, with repeat off, the next one plays.
		host.advance(600);
		shows(titles[1], "pause");
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		shows("", "play");
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsPersistAndDecideWhatFollowsATrack() {
		tap(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat_box);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		host.controller.recreate();
		host.idle();
		screen = host.activity();
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		tap(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));

		int last = titles.length - 1;
		row(last);
		host.advance(2100);
		shows(titles[last], "pause");
		tap(R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		host.advance(2100);
		shows(titles[0], "pause");
		tap(R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		row(last);
		host.advance(2100);
		shows("", "play");
	}

	@Test
	public void trackInfoShowsTagsAndDescriptionOrAStreamsStatusAndAboutOpens() throws Exception {
		DataSource track = DataSource.toDataSource("asset@" + screen.getAssets()
				.openFd(name() + "/playlist_567736_495624_" + name().substring(5) + "/track1.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Horn Band");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		contextMenu(0, "Track Info");
		tasks.runAll();
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals("Horn Band", text(info, R.id.artist_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertFalse(info.findViewById(R.id.album_text).isShown());
		assertEquals(screen.getResources().getStringArray(res("array", name() + "_track_descriptions"))[0],
				text(info, R.id.description_text));

		// A live stream shows its server's status page (7.html), fetched from a server on 127.0.0.1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<body>12,1,40,100,30,128,Horn Song</body>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		playlist().getItems().set(1, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", null,
				null, null, "On air", null, AudioItem.Type.STREAM));
		// Robolectric prepares a managed dialog only when it creates it (Android, on every show).
		screen.removeDialog(2);
		contextMenu(1, "Track Info");
		tasks.runAll();
		host.idle();
		server.stop(0);
		info = ShadowDialog.getLatestDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Horn Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Listeners: 12 current, 30 unique"));
		assertEquals("On air", text(info, R.id.description_text));

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void setsEachDefaultSoundWithTheRefusalsAndSharesTheText() throws Exception {
		String[][] cases = { { "Set as Ringtone", "1", MediaStore.Audio.AudioColumns.IS_RINGTONE },
				{ "Set as Notification Sound", "2", MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
				{ "Set as Alarm Sound", "4", MediaStore.Audio.AudioColumns.IS_ALARM } };
		for (String[] c : cases) {
			contextMenu(1, c[0]);
			try (Cursor entry = screen.getContentResolver()
					.query(RingtoneManager.getActualDefaultRingtoneUri(screen, Integer.parseInt(c[1])), null, null, null, null)) {
				entry.moveToFirst();
				assertEquals(titles[1], entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE)));
				assertEquals(1, entry.getInt(entry.getColumnIndex(c[2])));
			}
		}
		ShadowEnvironment.setExternalStorageState("removed");
		contextMenu(0, "Set as Alarm Sound");
		assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("mounted");
		playlist().getItems().set(0, new AudioItem("http://127.0.0.1:9/live", "Live", null, null, null, null, null, AudioItem.Type.STREAM));
		contextMenu(0, "Set as Notification Sound");
		assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(openContextMenu(1).contains("Set as Ringtone"));

		assertEquals("Listening to DJ Remix Telolet", ActivityChooserModel.get(screen, "share_history.xml")
				.chooseActivity(0).getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, "Share");
		assertEquals("Listening to " + titles[1], shared());
		row(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[1], shared());
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenShowsTheLoadedPlaylist() throws Exception {
		call("expandPlaylist");
		File file = screen.getFileStreamPath(name() + "_playlist.json");
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(titles[0], "Loaded").getBytes("UTF-8"));
		call("loadPlaylist", 0L);
		assertTrue(host.describe().contains("row 1: Loaded\n"));
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().contains(name() + ".PlaylistManager.")) {
				sent.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}
		// A loaded playlist is saved straight back.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
	}

	private void shows(String nowPlaying, String button) {
		String shown = host.describe();
		assertTrue(shown, shown.contains("now playing: " + nowPlaying + "\n") && shown.contains("shows: " + button));
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void row(int i) {
		ListView list = screen.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(i), i, i);
		host.advance(100);
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void contextMenu(int row, String title) {
		int index = openContextMenu(row).indexOf(title);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		host.idle();
	}

	/** Long-presses a row; returns the titles its context menu offers. */
	private List<String> openContextMenu(int row) {
		((ListView) screen.findViewById(android.R.id.list)).getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
		}
		return titles;
	}

	private String shared() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Playlist playlist() throws Exception {
		Field field = screen.getClass().getDeclaredField("playlist");
		return (Playlist) field.get(screen);
	}

	/** Runs the screen's own method of that name, then lets the app settle. */
	private void call(String method, Object... args) throws Exception {
		for (Method m : screen.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(screen, args);
			}
		}
		host.idle();
	}

	private int res(String type, String entry) {
		return screen.getResources().getIdentifier(entry, type, screen.getPackageName());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
