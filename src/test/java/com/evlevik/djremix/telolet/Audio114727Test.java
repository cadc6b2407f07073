package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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
 * Issue 8's jobs on Audio114727: ScreenTest's playing jobs, then track info and About, sounds and
 * share, and the playlist manager. Audio114731Test runs the same on its screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio114727Test extends ScreenTest {
	@Override
	String screen() {
		return "Audio114727";
	}

	Playlist playlist() {
		return ((Audio114727) screen).playlist;
	}

	@Test
	public void trackInfoShowsTagsDescriptionOrStreamStatusAndAboutOpens() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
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
		assertEquals(playlist().getItem(0).getDescription(), text(info, R.id.description_text));
		info.dismiss();

		// A live stream shows its server's status page, served here on 127.0.0.1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html><body>12,1,40,100,30,128,Club Mix</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			playlist().getItems().set(1, live("http://127.0.0.1:" + server.getAddress().getPort() + "/live"));
			contextMenu(1, "Track Info");
			tasks.runAll();
			host.idle();
		} finally {
			server.stop(0);
		}
		String nl = System.getProperty("line.separator");
		assertEquals("Live" + nl + nl + "Club Mix", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online" + nl + "Listeners: 12 current, 30 unique"));
		info.dismiss();

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void setsEachDefaultSoundWithTheRefusalsAndSharesTheText() {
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
		playlist().getItems().set(1, live("http://127.0.0.1:9/live"));
		contextMenu(1, "Set as Notification Sound");
		assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenu(0, null).contains("Set as Ringtone"));
		ShadowDialog.getLatestDialog().dismiss();

		contextMenu(0, "Share");
		assertEquals("Listening to " + titles[0], shared());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to DJ Remix Telolet", shared());
		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[2], shared());
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenTakesTheLoadedList() throws Exception {
		Playlist shown = playlist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.idle();
		Playlist expanded = playlist();
		assertNotSame(shown, expanded);
		assertEquals(titles[2], expanded.getItem(2).getTitle());
		assertTrue(screen.getFileStreamPath(screen() + "_playlist.json").exists());

		String prefix = "com.evlevik.djremix.telolet.";
		screen.startService(new Intent(prefix + screen() + ".PlaylistManager.action.LOAD", null, screen,
				Class.forName(prefix + screen() + "_PlaylistManager"))
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", screen() + "_playlist.json")
				.putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		host.idle();
		assertNotSame(expanded, playlist());
		assertEquals(titles[2], playlist().getItem(2).getTitle());
		assertTrue(host.describe().contains("row 3: " + titles[2] + "\n"));
		tap(1);
		assertSame(playlist(), host.service(AudioService.class).getPlaylist());
	}

	/** Long-presses a row and picks the context menu's entry of that title; returns the entries. */
	private List<String> contextMenu(int row, String title) {
		((ListView) screen.findViewById(android.R.id.list)).getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			offered.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
		}
		int index = offered.indexOf(title);
		if (index >= 0) {
			items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
			host.idle();
		}
		return offered;
	}

	private String shared() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static AudioItem live(String uri) {
		return new AudioItem(uri, "Live", null, null, null, null, null, AudioItem.Type.STREAM);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
