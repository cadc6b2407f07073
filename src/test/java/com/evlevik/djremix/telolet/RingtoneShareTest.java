/*
 * Drives the Audio114717 screen through its row context menu and its share controls under
 * Robolectric, then checks what reaches the media store, RingtoneManager's defaults, toasts,
 * broadcasts, started activities and the share history file. setUp clears the static share-history
 * registry, mounts external storage, installs MediaStand as the media-store provider and registers
 * two text/plain send targets, all before the screen is launched through ScreenHost, so every test
 * starts from that state. contextMenu, openContextMenu and pick long-press a row, read the
 * AlertDialog's titles and tap one, then idle the host so any service start the choice asked for
 * runs before the assertions. shareAction finds the action bar's share button by walking the view
 * tree and returns the labels of the chooser it opens.
 */
package com.evlevik.djremix.telolet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** On Audio114717: set as ringtone, notification or alarm sound, and share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	/**
	 * Action expected after a successful set; lastBroadcast compares it with the newest intent the
	 * application broadcast.
	 */
	private static final String RINGTONE_SET = "com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET";
	/**
	 * Action expected when the chosen track could not be set, as when its asset is missing.
	 */
	private static final String ERROR = "com.evlevik.djremix.telolet.SetRingtoneService.ERROR";
	/**
	 * Rebuilt by setUp before each test; screen is cast to Audio114717 so tests can reach its
	 * playlist field directly.
	 */
	private ScreenHost host;
	private Audio114717 screen;

	@Before
	public void setUp() throws Exception {
		// Runs before launch so that share-history models left by an earlier test in the same VM
		// are not reused.
		newProcess();
		// Mounted storage is the precondition for setting a sound;
		// refusalsNameTheTypeAndSetNothing switches it to removed to reach the refusal.
		ShadowEnvironment.setExternalStorageState("mounted");
		// Registers MediaStand under MediaStore's authority, so the rows the app inserts when
		// setting a sound stay in memory and can be queried back.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		// Two send targets resolve for text/plain ACTION_SEND; their labels Chat and Mail are what
		// shareAction reads back and what the history reorders.
		for (String name : new String[] { "Chat", "Mail" }) {
			ResolveInfo target = new ResolveInfo();
			target.nonLocalizedLabel = name;
			target.activityInfo = new ActivityInfo();
			// Gives com.example.chat and com.example.mail, the package names the sent-intent and
			// share_history.xml assertions look for.
			target.activityInfo.packageName = "com.example." + name.toLowerCase();
			target.activityInfo.name = target.activityInfo.packageName + ".Send";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		}
		host = new ScreenHost();
		screen = (Audio114717) host.launch("Audio114717");
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundBecomeTheDefaults() throws IOException {
		// Each case holds the row index, the menu title, the RingtoneManager type (1, 2 and 4 are
		// TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM) and the media-store flag column the
		// inserted row must carry.
		Object[][] cases = { { 0, "Set as Ringtone", 1, MediaStore.Audio.AudioColumns.IS_RINGTONE },
				{ 1, "Set as Notification Sound", 2, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
				{ 0, "Set as Alarm Sound", 4, MediaStore.Audio.AudioColumns.IS_ALARM } };
		for (Object[] c : cases) {
			contextMenu((Integer) c[0], (String) c[1]);
			// Only the newest broadcast is checked, so a broadcast from an earlier case cannot
			// satisfy a later one.
			assertEquals(RINGTONE_SET, lastBroadcast());
			// The default URI points at a MediaStand row; its trailing id is the 1-based row
			// number that insert returned.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, (Integer) c[2]);
			try (Cursor entry = screen.getContentResolver().query(uri, null, null, null, null)) {
				entry.moveToFirst();
				// The app's true flag is stored as a Boolean, and MediaStand.query turns it into
				// 1, so 1 here means the flag was set.
				assertEquals(1, entry.getInt(entry.getColumnIndex((String) c[3])));
				// Bundled files are named by 1-based row: row 0 maps to track1.ogg and row 1 to
				// track2.ogg, so the alarm case copies track1 again.
				String track = screen.playlist.getFolder() + "/track" + ((Integer) c[0] + 1) + ".ogg";
				// The file at the row's DATA path must match the asset byte for byte, which proves
				// the whole track was copied.
				assertArrayEquals(bytes(screen.getAssets().open(track)),
						bytes(new FileInputStream(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)))));
			}
		}
	}

	@Test
	public void aTrackThatCannotBeCopiedSendsError() {
		// Replaces row 1 with an ASSET item whose file does not exist in the playlist folder, so
		// the copy cannot succeed.
		screen.playlist.getItems().set(1, new AudioItem("gone.ogg", "Gone", null, null, null, null, null, AudioItem.Type.ASSET));
		contextMenu(1, "Set as Notification Sound");
		assertEquals(ERROR, lastBroadcast());
		// After the failure the notification default must still be unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, 2));
	}

	@Test
	public void refusalsNameTheTypeAndSetNothing() {
		// With storage removed, the alarm choice is refused with a toast that names the alarm
		// sound.
		ShadowEnvironment.setExternalStorageState("removed");
		contextMenu(0, "Set as Alarm Sound");
		assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState("mounted");
		// A STREAM item is refused before any copy, and the message names the notification sound.
		screen.playlist.getItems().set(1, new AudioItem("http://127.0.0.1:9/live", "Live", null, null, null, null, null, AudioItem.Type.STREAM));
		contextMenu(1, "Set as Notification Sound");
		assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());

		// The phone loses telephony while the menu is open, then the menu no longer offers it.
		List<String> offered = openContextMenu(0);
		// The index comes from the list built before this change, so the ringtone entry still
		// exists when it is picked.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(offered.indexOf("Set as Ringtone"));
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(openContextMenu(0).contains("Set as Ringtone"));
		// None of the three refusals may have sent any broadcast.
		assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void contextMenuShareSendsTheTrack() {
		// Row 0 is a bundled track, so the shared text carries only its title.
		contextMenu(0, "Share");
		assertShared("Listening to Horn Intro", shadowOf(screen).getNextStartedActivity());
		// A REMOTE item with two extra fields adds them in parentheses after the title and appends
		// its URI.
		screen.playlist.getItems().set(2, new AudioItem("http://127.0.0.1:9/finale.ogg", "Horn Finale", "Telolet", "DJ", null, null, null, AudioItem.Type.REMOTE));
		contextMenu(2, "Share");
		assertShared("Listening to Horn Finale (Telolet, DJ) http://127.0.0.1:9/finale.ogg", shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void shareItemAndShareActionSendTheNowPlayingTrackAndRecordTheChoice() throws Exception {
		// With nothing tapped, the now-playing title is the app's own name, so the share item
		// sends that text.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared("Listening to DJ Remix Telolet", shadowOf(screen).getNextStartedActivity());
		// Before any choice is recorded, the targets appear in registration order.
		assertEquals(Arrays.asList("Chat", "Mail"), shareAction());
		// Picking from the share action sends the same text, addressed to the chosen target.
		pick(0);
		assertShared("Listening to DJ Remix Telolet", shadowOf(screen).getNextStartedActivity());

		ListView list = screen.getListView();
		// Tapping row 0 starts Horn Intro; advancing 100 ms lets playback and the title update
		// settle before sharing again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.advance(100);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared("Listening to Horn Intro", shadowOf(screen).getNextStartedActivity());

		assertEquals(Arrays.asList("Chat", "Mail"), shareAction());
		// Picks Mail; the intent must name its package and the choice must reach the history file.
		pick(1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertShared("Listening to Horn Intro", sent);
		assertEquals("com.example.mail", sent.getComponent().getPackageName());
		File history = screen.getFileStreamPath("share_history.xml");
		// The history may not be on disk yet when pick returns, so this polls for up to 5 s for
		// the Mail entry instead of reading once.
		for (long end = System.currentTimeMillis() + 5000; !read(history).contains("com.example.mail/") && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertTrue(read(history).contains("com.example.mail/com.example.mail.Send"));
		// One recorded choice of Mail moves it ahead of Chat.
		assertEquals(Arrays.asList("Mail", "Chat"), shareAction());

		// The next run of the app reads the history back.
		newProcess();
		// Rebuilding the options menu makes the share action ask for its model again.
		screen.invalidateOptionsMenu();
		// Polls for up to 5 s, idling the looper each round, until the reloaded model ranks Mail
		// first.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			host.idle();
			if ("com.example.mail".equals(ActivityChooserModel.get(screen, "share_history.xml").getActivity(0).activityInfo.packageName)) {
				break;
			}
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("Mail", "Chat"), shareAction());
	}

	/** A new process starts with no share-history models (the registry is static; tests share the VM). */
	private static void newProcess() throws ReflectiveOperationException {
		// The field is static, so get(null) returns the shared map, and clear empties it in place
		// for every later lookup.
		Field models = ActivityChooserModel.class.getDeclaredField("sDataModels");
		models.setAccessible(true);
		((Map<?, ?>) models.get(null)).clear();
	}

	private static void assertShared(String text, Intent intent) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-presses a row and picks the context menu's entry with that title. */
	private void contextMenu(int row, String title) {
		// The entry is found by its title in the offered list, so tests do not depend on the
		// menu's order.
		pick(openContextMenu(row).indexOf(title));
	}

	/** Long-presses a row; returns the titles the context menu offers. */
	private List<String> openContextMenu(int row) {
		ListView list = screen.getListView();
		// The long click opens the context menu as an AlertDialog, which is then the latest
		// dialog.
		list.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// The adapter's items are the menu's MenuItems, so their titles are read exactly as
			// shown.
			titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
		}
		return titles;
	}

	/** Taps the action bar's share action; returns the targets it offers. */
	private List<String> shareAction() {
		// The click opens a chooser dialog whose items are the target labels in their current
		// ranking.
		shareButton(screen.getWindow().getDecorView()).performClick();
		List<String> labels = new ArrayList<>();
		for (CharSequence label : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()) {
			labels.add(label.toString());
		}
		return labels;
	}

	private static View shareButton(View view) {
		// Matches only views whose class is exactly TextView, not subclasses, with the text Share;
		// the search is depth-first and returns the first match, or null if there is none.
		if (view.getClass() == TextView.class && "Share".equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shareButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String read(File file) throws IOException {
		// A missing file reads as empty, so the polling loops just keep waiting until it appears.
		return file.exists() ? new String(bytes(new FileInputStream(file)), StandardCharsets.UTF_8) : "";
	}

	private void pick(int index) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Builds the row's view from the adapter and clicks it at that index; the idle afterwards
		// runs any service that the choice started.
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		host.idle();
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
		// Takes the last intent in the list; with no broadcast at all the index is -1 and get
		// throws.
		return sent.get(sent.size() - 1).getAction();
	}

	private static byte[] bytes(InputStream in) throws IOException {
		// The try block closes the stream it was given, so callers hand it over and must not reuse
		// it.
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toByteArray();
		}
	}

	/** The host's media store: keeps the inserted rows and answers for them as Android's does. */
	public static class MediaStand extends ContentProvider {
		/**
		 * Rows are kept in insertion order; a row's id is its 1-based position, the mapping that
		 * insert and query share.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns id 1, the second id 2, and so on.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// parseId reads the trailing id and subtracting 1 gives the list index, so id 3 reads
			// rows.get(2); the projection, selection and order are ignored.
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			// The columns are the row's own keys, so the cursor has exactly the fields the app
			// inserted.
			MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
			List<Object> values = new ArrayList<>();
			for (String key : row.keySet()) {
				Object value = row.get(key);
				// Boolean flags become 1 or 0, which getInt can read back.
				values.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
			}
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Delete and update change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
