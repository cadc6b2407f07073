package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 7's jobs on Audio114721: ScreenTest's playing jobs, then track info and About, sounds and
 * share, and the playlist manager. Audio114724Test runs the same on its screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio114721Test extends ScreenTest {
	@Override
	String screen() {
		return "Audio114721";
	}

	Playlist playlist() {
		return ((Audio114721) screen).playlist;
	}

	/** A fresh share history, and an app that takes the share intent, before the screen opens. */
	@Override
	public void open() throws Exception {
		Field models = ActivityChooserModel.class.getDeclaredField("sDataModels");
		models.setAccessible(true);
		((Map<?, ?>) models.get(null)).clear();
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Send";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		super.open();
	}

	@Test
	public void trackInfoShowsABundledTracksTagsAndDescriptionAndAboutOpens() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		DataSource track = DataSource.toDataSource("asset@" + screen.getAssets()
				.openFd(screen() + "/playlist_567736_495624_" + screen().substring(5) + "/track1.ogg").getStartOffset());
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
		assertEquals(playlist().getItem(0).getDescription(), text(info, R.id.description_text));

		shadowOf(screen).clickMenuItem(R.id.about);
		host.idle();
		assertEquals("About DJ Remix Telolet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void setsEachDefaultSoundWithTheRefusalsAndSharesTheText() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		Robolectric.setupContentProvider(RingtoneShareTest.MediaStand.class, MediaStore.AUTHORITY);
		String[][] cases = { { "Set as Ringtone", "1" }, { "Set as Notification Sound", "2" }, { "Set as Alarm Sound", "4" } };
		for (String[] c : cases) {
			contextMenu(1, c[0]);
			try (Cursor entry = screen.getContentResolver()
					.query(RingtoneManager.getActualDefaultRingtoneUri(screen, Integer.parseInt(c[1])), null, null, null, null)) {
				entry.moveToFirst();
				assertEquals(titles[1], entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE)));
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
		assertFalse(contextMenu(1, null).contains("Set as Ringtone"));

		assertEquals("Listening to DJ Remix Telolet", ActivityChooserModel.get(screen, "share_history.xml")
				.chooseActivity(0).getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, "Share");
		assertEquals("Listening to " + titles[1], shared());
		tap(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[1], shared());
	}

	@Test
	public void managerExpandsSavesAndLoadsAndTheScreenShowsTheLoadedPlaylist() throws Exception {
		call("expandPlaylist");
		File file = screen.getFileStreamPath(screen() + "_playlist.json");
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(titles[0], "Loaded").getBytes("UTF-8"));
		call("loadPlaylist|requestPlaylistLoad", 0L);
		assertEquals("Loaded", playlist().getItem(0).getTitle());
		assertEquals(titles[1], playlist().getItem(1).getTitle());
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().contains(screen() + ".PlaylistManager.")) {
				sent.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}
		// A loaded playlist is saved straight back.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
	}

	/** Long-presses a row and picks the item of that title (none: just lists the items). */
	private String contextMenu(int row, String title) {
		ListView list = screen.findViewById(android.R.id.list);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.append(item.getTitle()).append('\n');
			if (item.getTitle().toString().equals(title)) {
				screen.onContextItemSelected(item);
				host.idle();
			}
		}
		return titles.toString();
	}

	private String shared() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Runs the screen's own method whose name matches, then lets the app settle. */
	private void call(String method, Object... args) throws Exception {
		for (Method m : screen.getClass().getDeclaredMethods()) {
			if (m.getName().matches(method)) {
				m.setAccessible(true);
				m.invoke(screen, args);
			}
		}
		host.idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
