package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 10's jobs on Audio114729: ScreenTest's playing jobs, then track info, About, sounds, share and
 * its manager. Dialogs are managed as on a device (TrackInfoTest.ManagedDialogs); a stream's status page
 * comes from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class Audio114729Test extends ScreenTest {
	@Override
	String screen() {
		return "Audio114729";
	}

	@Test
	public void trackInfoAboutSoundAndShareWork() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Playlist playlist = ((Audio114729) screen).playlist;
		DataSource track = DataSource.toDataSource("asset@" + screen.getAssets().openFd(playlist.getFolder() + "/track2.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beat Band");
		contextMenu(1, "Track Info");
		tasks.runAll();
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Beat Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(screen.getResources().getStringArray(R.array.Audio114729_track_descriptions)[1],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
		info.dismiss();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html><body>7,1,40,100,9,128,Beat Mix</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		playlist.getItems().set(1, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", null, null, null, null, null, AudioItem.Type.STREAM));
		contextMenu(1, "Track Info");
		tasks.runAll();
		host.idle();
		server.stop(0);
		String nl = System.getProperty("line.separator");
		assertEquals("Live" + nl + nl + "Beat Mix", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		ShadowEnvironment.setExternalStorageState("mounted");
		Robolectric.setupContentProvider(RingtoneShareTest.MediaStand.class, MediaStore.AUTHORITY);
		contextMenu(0, "Set as Alarm Sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		contextMenu(0, "Share");
		assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenTakesTheLoadedList() throws Exception {
		Audio114729 audio = (Audio114729) screen;
		Playlist shown = audio.playlist;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.idle();
		assertNotSame(shown, audio.playlist);
		assertTrue(screen.getFileStreamPath("Audio114729_playlist.json").exists());
		Playlist expanded = audio.playlist;

		String prefix = "com.evlevik.djremix.telolet.";
		screen.startService(new Intent(prefix + "Audio114729.PlaylistManager.action.LOAD", null, screen, Audio114729_PlaylistManager.class)
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Audio114729_playlist.json")
				.putExtra(prefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		host.idle();
		assertNotSame(expanded, audio.playlist);
		assertEquals(titles[1], audio.playlist.getItem(1).getTitle());
		assertTrue(host.describe().contains("row 2: " + titles[1] + "\n"));
		tap(1);
		assertSame(audio.playlist, host.service(AudioService.class).getPlaylist());
	}

	/** Long-presses a row and picks the context menu's entry with that title. */
	private void contextMenu(int row, String title) {
		((ListView) screen.findViewById(android.R.id.list)).getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
			}
		}
		host.idle();
	}
}
