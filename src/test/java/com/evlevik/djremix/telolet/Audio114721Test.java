/*
 * ScreenTest supplies the opened screen, the host whose idle() is called after each step, and the
 * track titles. The tests drive the screen through its menus and idle the host so posted UI work
 * runs before the asserts. AsyncTask work goes to a PausedExecutorService where a test must choose
 * when fetches finish. Helpers read the screen's playlist by reflection, pick context menu entries
 * by title and read the text a share would send.
 */
package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen jobs on Audio114721: ScreenTest's playing jobs, then track info (a bundled
 * track's tags, a live stream's status page) and About, sounds and share, and the playlist manager.
 * Every later screen's test extends this one and names its screen, so each screen's own copy of the
 * code runs them. Dialogs are managed as on a device (TrackInfoTest.ManagedDialogs); a stream's
 * status page comes from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class Audio114721Test extends ScreenTest {
	@Override
	String screen() {
		// Subclasses override this, and the helpers and the preference and file names below are
		// all built from it.
		return "Audio114721";
	}

	/** A fresh share history, and an app that takes the share intent, before the screen opens. */
	@Override
	public void open() throws Exception {
		// The static model map lives across tests in the same JVM, so clearing it stops a previous
		// test's share history from reordering targets.
		Field models = ActivityChooserModel.class.getDeclaredField("sDataModels");
		models.setAccessible(true);
		((Map<?, ?>) models.get(null)).clear();
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Send";
		// Registers one activity for ACTION_SEND text/plain, so shareAction and shared have a
		// target to choose.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		super.open();
	}

	@Test
	public void trackInfoShowsTagsDescriptionOrStreamStatusAndAboutOpens() throws Exception {
		// Holds fetches queued by the screen until runAll, so the asserts run only after the tags
		// are ready.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Builds the key the retriever shadow looks up for the first track's asset, by its start
		// offset within the APK's assets.
		DataSource track = DataSource.toDataSource("asset@" + screen.getAssets().openFd(playlist().getFolder() + "/track1.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Horn Band");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		contextMenu(0, "Track Info");
		// Runs the fetch; the idle that follows delivers its UI-thread result and opens dialog 2.
		tasks.runAll();
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals("Horn Band", text(info, R.id.artist_text));
		assertEquals("2016", text(info, R.id.year_text));
		// No album tag was added, so the album view is hidden rather than shown empty.
		assertFalse(info.findViewById(R.id.album_text).isShown());
		assertEquals(playlist().getItem(0).getDescription(), text(info, R.id.description_text));
		info.dismiss();

		// A live stream shows its server's status page; the result is posted once, not again.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// From this body the asserts expect 12 current listeners, 30 unique and the song title
			// Club Mix.
			byte[] body = "<html><body>12,1,40,100,30,128,Club Mix</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			playlist().getItems().set(1, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live",
					null, null, null, "On air", null, AudioItem.Type.STREAM));
			contextMenu(1, "Track Info");
			tasks.runAll();
			host.idle();
		} finally {
			// Stopping in finally frees the port even if a step above throws.
			server.stop(0);
		}
		info = ShadowDialog.getLatestDialog();
		// The expected text uses the platform's separator, as the dialog text is built with it.
		String nl = System.getProperty("line.separator");
		// The item's title, a blank line, then the song from the status page.
		assertEquals("Live" + nl + nl + "Club Mix", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Listeners: 12 current, 30 unique"));
		assertEquals("On air", text(info, R.id.description_text));
		info.dismiss();

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	/** Recreated while its manager loads, so with no playlist yet: a bundled track's info shows the item. */
	@Test
	public void trackInfoAskedAsTheListLoadsShowsTheItemAfterARecreate() throws Exception {
		// This executor is never run, so no fetch finishes and the dialog can show only what the
		// item holds.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		contextMenu(0, "Track Info");
		// Writing STATUS as LOADING into this screen's manager preferences makes the recreated
		// screen wait for a load, with no playlist. The write uses commit, which is synchronous,
		// so the value is stored before recreate.
		screen.getSharedPreferences("com.evlevik.djremix.telolet." + screen() + ".PlaylistManager", 0).edit()
				.putString("STATUS", "LOADING").commit();
		host.controller.recreate();
		host.idle();
		assertEquals(titles[0], text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void setsEachDefaultSoundWithTheRefusalsAndSharesTheText() throws Exception {
		// The copy to the public folder needs mounted storage; the second half switches it to
		// removed to check the refusal.
		ShadowEnvironment.setExternalStorageState("mounted");
		// Registers RingtoneShareTest.MediaStand under MediaStore's authority, so the service's
		// delete, insert and the query below reach it.
		Robolectric.setupContentProvider(RingtoneShareTest.MediaStand.class, MediaStore.AUTHORITY);
		// Each case: menu title, the RingtoneManager type as text, and the flag column the service
		// sets for that type.
		String[][] cases = { { "Set as Ringtone", "1", MediaStore.Audio.AudioColumns.IS_RINGTONE },
				{ "Set as Notification Sound", "2", MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
				{ "Set as Alarm Sound", "4", MediaStore.Audio.AudioColumns.IS_ALARM } };
		for (String[] c : cases) {
			contextMenu(1, c[0]);
			// Reads back the entry now set as default for the type, checking its title and that
			// its flag is 1.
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
		// Without a phone, the ringtone entry is not offered; contextMenu with null clicks
		// nothing, so the open menu is dismissed after.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenu(1, null).contains("Set as Ringtone"));
		ShadowDialog.getLatestDialog().dismiss();

		// With no track picked, the share text uses the app's label.
		assertEquals("Listening to DJ Remix Telolet", shareAction());
		contextMenu(1, "Share");
		assertEquals("Listening to " + titles[1], shared());
		// Tapping row 1 makes it current, so both the menu share and the action bar's intent then
		// carry its title.
		tap(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[1], shared());
		assertEquals("Listening to " + titles[1], shareAction());
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenTakesTheLoadedList() throws Exception {
		Playlist shown = playlist();
		// Refresh builds a new playlist object, so the old reference must differ.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.idle();
		assertNotSame(shown, playlist());
		File file = screen.getFileStreamPath(screen() + "_playlist.json");
		// Renames track 0 in the saved file to Loaded, so a load from the file shows in the rows.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(titles[0], "Loaded").getBytes("UTF-8"));

		String prefix = "com.evlevik.djremix.telolet.";
		// Max age 86400000 ms is 24 hours, so the file written moments ago counts as fresh enough
		// to load.
		screen.startService(new Intent(prefix + screen() + ".PlaylistManager.action.LOAD", null, screen,
				Class.forName(prefix + screen() + "_PlaylistManager"))
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", screen() + "_playlist.json")
				.putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		host.idle();
		// Only the rewritten title changes; track 1 keeps its original title.
		assertTrue(host.describe().contains("row 1: Loaded\n"));
		assertEquals(titles[1], playlist().getItem(1).getTitle());
		List<String> sent = new ArrayList<>();
		// Keeps the part after the last dot of each of this manager's broadcasts, for example
		// PLAYLIST_SAVED.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().contains(screen() + ".PlaylistManager.")) {
				sent.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}
		// A loaded playlist is saved straight back.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
		tap(1);
		// Tapping hands the loaded playlist object itself to AudioService, not a copy.
		assertSame(playlist(), host.service(AudioService.class).getPlaylist());
	}

	/** The screen's playlist; every screen holds it in a field of that name. */
	Playlist playlist() throws Exception {
		// getDeclaredField searches only the screen's own class, and get without setAccessible
		// needs the field not to be private.
		return (Playlist) screen.getClass().getDeclaredField("playlist").get(screen);
	}

	/** Long-presses a row and picks the context menu's entry of that title; returns the entries. */
	private List<String> contextMenu(int row, String title) {
		((ListView) screen.findViewById(android.R.id.list)).getChildAt(row).performLongClick();
		// The long press opens the context menu as the latest AlertDialog, whose list holds
		// MenuItem entries.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			offered.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
		}
		// A null or missing title gives -1, so nothing is clicked and the menu stays open.
		int index = offered.indexOf(title);
		if (index >= 0) {
			// Clicks through a fresh row view from the adapter, then idles so the chosen action
			// runs.
			items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
			host.idle();
		}
		return offered;
	}

	/** The text the action bar's share action would send now. */
	private String shareAction() {
		// Uses the same history file name as the screen, so it reads the screen's model;
		// chooseActivity also records a choice.
		return ActivityChooserModel.get(screen, "share_history.xml").chooseActivity(0).getStringExtra(Intent.EXTRA_TEXT);
	}

	private String shared() {
		// getNextStartedActivity consumes the intent, so each call checks the next share started.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
