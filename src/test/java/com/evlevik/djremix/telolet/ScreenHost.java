package com.evlevik.djremix.telolet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running a screen under Robolectric, and nothing of the app's: it launches the
 * screen from the manifest's launcher intent, binds (AudioService, the one service the screens bind) and starts the app's services as Android would,
 * gives MediaPlayer's shadow each bundled track's duration, and idles the main looper.
 */
public final class ScreenHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<? extends Activity> controller;
	private final Map<Class<?>, Service> running = new HashMap<>();

	public ScreenHost() throws IOException {
		// A bundled track is played from its AssetFileDescriptor: its offset in the package names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		addDurations("");
		bindable(AudioService.class);
	}

	/** Opens the screen whose launcher activity is named so, and lets it settle. */
	public Activity launch(String screen) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.endsWith("." + screen)) {
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
				idle();
				return controller.get();
			}
		}
		throw new IllegalArgumentException("no launcher activity " + screen);
	}

	public Activity activity() {
		return controller.get();
	}

	/** The running instance of a service, created as a bind or start would. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Runs the main looper and every service start the app asked for, until nothing is left. */
	public void idle() {
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			more = intent != null;
			if (more) {
				start(intent);
			}
		}
	}

	/** Lets time pass, as a playing track does. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** What the screen shows: title, rows, now-playing title, times, and which of play and pause. */
	public String describe() {
		Activity activity = activity();
		StringBuilder out = new StringBuilder("title: ").append(activity.getTitle()).append('\n');
		ListView list = activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.append("row ").append(i + 1).append(':').append(texts(adapter.getView(i, null, list))).append('\n');
		}
		out.append("now playing: ").append(text(activity, R.id.track_title)).append('\n');
		out.append("time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
		out.append("shows: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause").append('\n');
		return out.toString();
	}

	private void start(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				IntentService worker = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, intent);
				worker.onDestroy();
			} else {
				service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void bindable(Class<? extends Service> type) {
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(intent));
	}

	private void addDurations(String folder) throws IOException {
		for (String name : app.getAssets().list(folder)) {
			String path = folder.isEmpty() ? name : folder + "/" + name;
			if (path.endsWith(".ogg")) {
				try (AssetFileDescriptor fd = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path)) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
							new ShadowMediaPlayer.MediaInfo(oggMillis(in), 0));
				}
			} else if (!name.contains(".")) {
				addDurations(path);
			}
		}
	}

	/** An Ogg Vorbis file's length: the last page's granule position over the sample rate. */
	static int oggMillis(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		byte[] b = bytes.toByteArray();
		int last = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
		long granule = 0;
		for (int i = 7; i >= 0; i--) {
			granule = (granule << 8) | (b[last + 6 + i] & 0xff);
		}
		int header = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("\u0001vorbis");
		int rate = (b[header + 12] & 0xff) | (b[header + 13] & 0xff) << 8 | (b[header + 14] & 0xff) << 16 | (b[header + 15] & 0xff) << 24;
		return (int) (granule * 1000 / rate);
	}

	private static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? " " + ((TextView) view).getText() : "";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}
}
