/*
 * Tests the per-screen playlist manager services with the intents screens send. handle builds a
 * new IntentService for one intent, calls its protected onHandleIntent by reflection, destroys it
 * and idles the looper. watch registers a receiver that records each manager broadcast as "ACTION
 * STATUS", plus a preferences listener that records each stored status. Tests compare these lists,
 * the static playlist slot each manager keeps and the JSON file written to app storage. One test
 * runs the Audio114717 screen in a ScreenHost to check how its receiver and spinner react, and the
 * last repeats expand, load and cancel on four other managers.
 */
package com.evlevik.djremix.telolet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers, started with the intents the screens send, as Android would: a new
 * service per intent, onHandleIntent on it, CANCEL through onStartCommand. Records each broadcast
 * ("PLAYLIST_NOT_LOADED STALE") and each status the manager stores.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.evlevik.djremix.telolet.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * Playlist folder of the Audio114717 screen; check() builds the other screens' folders the
	 * same way.
	 */
	private static final String FOLDER = "Audio114717/playlist_567736_495624_114717";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Collects each stored status in order, together with the flags read at that moment.
	 */
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Holds the listeners, because SharedPreferences keeps its listeners only as weak references
	 * and a listener with no other reference could be collected and stop recording.
	 */
	private final List<Object> listeners = new ArrayList<>();

	@Test
	public void expandFillsTheSlotWithTheScreensTracksAndSavesThem() throws Exception {
		watch("Audio114717");
		// An empty playlist with only a folder goes in the slot; EXPAND fills it from the screen's
		// four arrays and, with SAVE_AFTER_EXPANDING, writes the JSON file.
		Audio114717_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setPath(FOLDER).build());
		handle(Audio114717_PlaylistManager.class, expand("Audio114717"));
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		// EXPANDING is stored while the working, saving and expanding flags are all set; SAVING is
		// stored with only saving set.
		assertEquals(asList("EXPANDING working saving expanding", "EXPANDED", "SAVING saving", "SAVED"), statuses);
		assertEquals(FOLDER + tracks("Audio114717"), describe(Audio114717_PlaylistManager.getPlaylist()));
		assertTrue(app.getFileStreamPath("Audio114717_playlist.json").exists());
	}

	@Test
	public void loadTellsAFreshFileFromAStaleMissingOrBrokenOne() throws Exception {
		Audio114717_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setPath(FOLDER).build());
		handle(Audio114717_PlaylistManager.class, expand("Audio114717"));
		Playlist expanded = Audio114717_PlaylistManager.getPlaylist();
		// The slot is emptied and watch comes after the expand, so only the four loads below are
		// recorded.
		Audio114717_PlaylistManager.setPlaylist(null);
		watch("Audio114717");

		// 86400000 ms is one day; the file just written is younger and loads as FRESH.
		handle(Audio114717_PlaylistManager.class, load("Audio114717", 86400000L));
		assertEquals(describe(expanded), describe(Audio114717_PlaylistManager.getPlaylist()));

		File file = app.getFileStreamPath("Audio114717_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The timestamp is moved two days back, twice the one-day limit, so the next load reports
		// STALE.
		write(file, json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
		handle(Audio114717_PlaylistManager.class, load("Audio114717", 86400000L));
		// Text that is not JSON gives ERROR_LOADING, and a deleted file gives NOT_FOUND.
		write(file, "<playlist/>");
		handle(Audio114717_PlaylistManager.class, load("Audio114717", 86400000L));
		file.delete();
		handle(Audio114717_PlaylistManager.class, load("Audio114717", 86400000L));

		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING",
				"PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
		assertEquals(asList("LOADING working", "FRESH", "LOADING working", "STALE", "LOADING working", "ERROR_LOADING",
				"LOADING working", "NOT_FOUND"), statuses);
	}

	@Test
	public void saveWritesTheSlotsPlaylistAndCancelEndsTheJobAsCancelled() throws Exception {
		watch("Audio114717");
		Playlist shown = new PlaylistBuilder(app).setPath(FOLDER).setTracks(app, R.array.Audio114717_track_files,
				R.array.Audio114717_track_titles, R.array.Audio114717_track_descriptions, R.array.Audio114717_track_types).build();
		Audio114717_PlaylistManager.setPlaylist(shown);
		handle(Audio114717_PlaylistManager.class, intent("Audio114717", "SAVE"));
		Audio114717_PlaylistManager.setPlaylist(null);
		// A maximum age of 0 still records FRESH here, for a file saved a moment earlier.
		handle(Audio114717_PlaylistManager.class, load("Audio114717", 0L));
		assertEquals(describe(shown), describe(Audio114717_PlaylistManager.getPlaylist()));

		// A CANCEL that arrives while the job's intent is in hand.
		Audio114717_PlaylistManager loading = Robolectric.buildService(Audio114717_PlaylistManager.class).create().get();
		// The CANCEL comes before the job's intent. The load still stores FRESH first, then ends
		// as CANCELLED_LOADING with an ERROR broadcast instead of PLAYLIST_LOADED.
		loading.onStartCommand(intent("Audio114717", "CANCEL"), 0, 1);
		loading.onHandleIntent(load("Audio114717", 0L));
		// An empty playlist in the slot before the cancelled expand; the last assert checks it
		// still has 0 tracks.
		Audio114717_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setPath(FOLDER).build());
		Audio114717_PlaylistManager expanding = Robolectric.buildService(Audio114717_PlaylistManager.class).create().get();
		expanding.onStartCommand(intent("Audio114717", "CANCEL"), 0, 1);
		expanding.onHandleIntent(expand("Audio114717"));
		// These two services bypass handle, so one idle delivers both of their broadcasts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
		assertEquals(asList("SAVING saving", "SAVED", "LOADING working", "FRESH", "LOADING working", "FRESH",
				"CANCELLED_LOADING", "EXPANDING working saving expanding", "CANCELLED_EXPANDING"), statuses);
		assertEquals(0, Audio114717_PlaylistManager.getPlaylist().size());
	}

	/** Audio114717's receiver on the running screen; the shipped playlist is not expandable. */
	@Test
	public void theScreenTakesTheManagersPlaylistAndEndsTheSpinner() throws Exception {
		ScreenHost host = new ScreenHost();
		Audio114717 screen = (Audio114717) host.launch("Audio114717");
		AudioService service = host.service(AudioService.class);
		// Nothing was loaded or expanded on start.
		assertEquals(PlaylistStatus.UNKNOWN, Audio114717_PlaylistManager.getStatus(app));
		assertSame(screen.playlist, service.getPlaylist());

		// Rows 1 and 2 of the screen's playlist, delivered with a LOADED broadcast sent by hand
		// instead of by a manager; the stored status read afterwards is SAVED.
		Playlist two = new Playlist(FOLDER, new ArrayList<>(screen.playlist.getItems().subList(1, 3)));
		Audio114717_PlaylistManager.setPlaylist(two);
		// Adds CATEGORY_DEFAULT, as watch's filter also requires.
		app.sendBroadcast(new Intent(PACKAGE + "Audio114717.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.idle();
		assertTrue(host.describe().contains("row 1: Horn Echo\nrow 2: Horn Finale\nnow playing"));
		assertSame(two, service.getPlaylist());
		assertEquals(PlaylistStatus.SAVED, Audio114717_PlaylistManager.getStatus(app));

		// The refresh item's work, while the service plays another playlist, which it keeps.
		Playlist other = new Playlist("Audio114721/playlist_567736_495624_114721", new ArrayList<AudioItem>());
		service.setPlaylist(other);
		// The spinner is on right after the request and off once the idle has run the expand and
		// delivered its broadcast.
		screen.expandPlaylist();
		assertTrue(spinner(host));
		host.idle();
		assertFalse(spinner(host));
		assertTrue(host.describe().contains("row 1: Horn Intro\nrow 2: Horn Echo\nrow 3: Horn Finale\n"));
		assertSame(Audio114717_PlaylistManager.getPlaylist(), screen.playlist);
		assertSame(other, service.getPlaylist());

		// The manager fails to expand.
		screen.expandPlaylist();
		// Drops the EXPAND intent the screen started so it never runs; the ERROR broadcast sent by
		// hand stands in for its failure.
		shadowOf(app).getNextStartedService();
		app.sendBroadcast(new Intent(PACKAGE + "Audio114717.PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "STATUS", "ERROR_EXPANDING"));
		host.idle();
		assertFalse(spinner(host));
	}

	private static boolean spinner(ScreenHost host) {
		Bundle state = new Bundle();
		host.controller.saveInstanceState(state);
		// The spinner's state is read from the saved instance state, under the key the screen
		// uses.
		return state.getBoolean("StartProgressWhenActionReady");
	}

	/** Groups B, C and D call the same PlaylistFile and PlaylistExpander from their own code. */
	@Test
	public void theOtherGroupsExpandSaveAndLoadThroughTheSameFileAndExpander() throws Exception {
		// Each group names its slot accessors differently, so the setter and getter are passed in
		// as method references.
		check("Audio114731", Audio114731_PlaylistManager.class, Audio114731_PlaylistManager::setCurrentPlaylist,
				Audio114731_PlaylistManager::getCurrentPlaylist);
		check("Audio114976", Audio114976_PlaylistManager.class, Audio114976_PlaylistManager::setCurrentPlaylist,
				Audio114976_PlaylistManager::getCurrentPlaylist);
		check("Audio114724", Audio114724_PlaylistManager.class, Audio114724_PlaylistManager::setLoadedPlaylist,
				Audio114724_PlaylistManager::getLoadedPlaylist);
		check("Audio114727", Audio114727_PlaylistManager.class, Audio114727_PlaylistManager::setLoadedPlaylist,
				Audio114727_PlaylistManager::getLoadedPlaylist);
	}

	private void check(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setSlot,
			Supplier<Playlist> slot) throws Exception {
		// Cleared because one test checks four screens; the receivers from earlier screens stay
		// registered, but they filter on their own action prefix.
		broadcasts.clear();
		watch(screen);
		// substring(5) drops "Audio", e.g. "Audio114731" gives
		// "Audio114731/playlist_567736_495624_114731".
		String folder = screen + "/playlist_567736_495624_" + screen.substring(5);
		setSlot.accept(new PlaylistBuilder(app).setPath(folder).build());
		handle(manager, expand(screen));
		setSlot.accept(null);
		// The expand saved the file moments earlier, so this load is within the one-day limit and
		// fills the slot again.
		handle(manager, load(screen, 86400000L));
		assertEquals(folder + tracks(screen), describe(slot.get()));

		// A CANCEL that comes before an EXPAND ends it as cancelled, with one broadcast.
		IntentService expanding = Robolectric.buildService(manager).create().get();
		expanding.onStartCommand(intent(screen, "CANCEL"), 0, 1);
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(expanding, expand(screen));
		shadowOf(Looper.getMainLooper()).idle();
		// The first three entries come from the expand and load above; the cancelled expand adds
		// only the ERROR broadcast.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING"), broadcasts);
		// The status is read straight from the manager's preferences file, whose name is the
		// prefix watch uses.
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null));
	}

	private void watch(String screen) {
		// e.g. "com.evlevik.djremix.telolet.Audio114717.PlaylistManager"; the broadcast actions
		// and the preferences file name both start from this string.
		String prefix = PACKAGE + screen + ".PlaylistManager";
		IntentFilter filter = new IntentFilter();
		for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(prefix + ".broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Cuts the prefix and ".broadcast." off the action and appends the STATUS extra
				// when present, e.g. "PLAYLIST_NOT_LOADED STALE".
				broadcasts.add(intent.getAction().substring(prefix.length() + ".broadcast.".length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// The listener records the new value plus the working, saving and expanding flags of
		// Audio114717's manager, e.g. "EXPANDING working saving expanding".
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(prefs.getString(key, null)
				+ (Audio114717_PlaylistManager.isWorking(app) ? " working" : "")
				+ (Audio114717_PlaylistManager.isSaving(app) ? " saving" : "")
				+ (Audio114717_PlaylistManager.isExpanding(app) ? " expanding" : ""));
		listeners.add(listener);
		app.getSharedPreferences(prefix, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
	}

	private Intent intent(String screen, String action) throws ClassNotFoundException {
		// The manager class is found by name from the screen, and every job uses the file
		// "<screen>_playlist.json".
		return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app,
				Class.forName(PACKAGE + screen + "_PlaylistManager")).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private Intent load(String screen, long maxAge) throws ClassNotFoundException {
		return intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String screen) throws ClassNotFoundException {
		// The array ids are looked up by name; SAVE_AFTER_EXPANDING is set, so every expand also
		// saves.
		return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private int array(String screen, String name) {
		// getIdentifier returns 0 when no array of that name exists.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	private void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected in IntentService, so it is called by reflection on the class
		// that declares it.
		Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// Destroying the service and then idling delivers the job's broadcasts before handle
		// returns.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's four arrays as describe() shows a playlist's tracks. */
	private String tracks(String screen) {
		String[] files = app.getResources().getStringArray(array(screen, "files"));
		String[] titles = app.getResources().getStringArray(array(screen, "titles"));
		String[] descriptions = app.getResources().getStringArray(array(screen, "descriptions"));
		String[] types = app.getResources().getStringArray(array(screen, "types"));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < files.length; i++) {
			// The type goes through AudioItem.Type.parse, so it prints like describe's getType.
			out.append('\n').append(files[i]).append(" | ").append(titles[i]).append(" | ").append(descriptions[i])
					.append(" | ").append(AudioItem.Type.parse(types[i]));
		}
		return out.toString();
	}

	private static String describe(Playlist playlist) {
		// The folder on the first line, then one "uri | title | description | type" line per
		// track, so two playlists can be compared as strings.
		StringBuilder out = new StringBuilder(playlist.getFolder());
		for (AudioItem item : playlist.getItems()) {
			out.append('\n').append(item.getUri()).append(" | ").append(item.getTitle()).append(" | ")
					.append(item.getDescription()).append(" | ").append(item.getType());
		}
		return out.toString();
	}

	private static void write(File file, String text) throws Exception {
		// FileOutputStream replaces the whole file, so the earlier JSON is gone.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
