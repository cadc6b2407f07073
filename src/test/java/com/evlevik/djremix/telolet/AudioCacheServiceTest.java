package com.evlevik.djremix.telolet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService with its helper services, driven as Android would: the test runs the
 * services it starts and idles the main looper to deliver the broadcasts. Tracks come from an
 * HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the cache broadcast actions; broadcasts() cuts it off, so an action ending
	 * in "DOWNLOADED" is listed as "DOWNLOADED".
	 */
	private static final String BROADCAST = "com.evlevik.djremix.telolet.AudioCache.broadcast.";
	/**
	 * The two bodies differ in content and length, so a file written for the wrong URI fails
	 * assertArrayEquals.
	 */
	private static final byte[] TRACK_A = "ID3 track a".getBytes();
	private static final byte[] TRACK_B = "OggS track b, longer".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds back the second half of /slow.mp3 until a test or tearDown counts it down; with a
	 * single count, every slow response after that is sent in full at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private String tmpdir;
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Android gives the app's cache folder as java.io.tmpdir.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		// Port 0 lets the system pick a free port, which url() reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a /slow.mp3 handler block on the latch without holding up other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			if (name.equals("/missing")) {
				// A 404 with length -1 sends no body, giving a download that fails at the HTTP
				// level.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			boolean slow = name.equals("/slow.mp3");
			// a.mp3 and b.ogg get the two tracks, slow.mp3 gets 1000 zero bytes that are sent
			// twice, and any other path gets a small HTML page.
			byte[] body = name.equals("/a.mp3") ? TRACK_A : name.equals("/b.ogg") ? TRACK_B
					: slow ? new byte[1000] : "<html></html>".getBytes();
			// Only /page is labelled text/html. The rest are labelled audio by extension, so /page
			// is the one audio-less answer, and the test expects it to end in ERROR.
			exchange.getResponseHeaders().set("Content-Type", name.equals("/page") ? "text/html; charset=utf-8"
					: name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
			// Length 0 tells HttpServer to use chunked encoding, so the slow body can go out in
			// two parts without a fixed length.
			exchange.sendResponseHeaders(200, slow ? 0 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			if (slow) {
				// the rest comes once the test has cancelled
				out.flush();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(body);
			}
			out.close();
		});
		server.start();
		// AsyncTasks run on the calling thread, so work the service posts to one is finished
		// before the test's next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Only created, never started; every test drives the instance through onStartCommand
		// itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Frees any slow handler still waiting, so it does not sit blocked for up to 10 seconds
		// after the test ends.
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void start(String action, String extra, String value) {
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}

	/** Runs the helper services the app started, each delivering its broadcasts before the next. */
	private void runStarted() {
		// The first idle delivers whatever the start commands posted before any helper has run.
		shadowOf(Looper.getMainLooper()).idle();
		// Each turn takes the next started-service intent, runs its onHandleIntent synchronously
		// on a new instance, then idles so that service's broadcasts, and any intents they lead
		// to, are queued before the next turn. The loop ends when no started intent is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName()))
				Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
			else
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		}
	}

	/** The service's broadcasts but STATUS_CHANGE, as "NAME uri-or-file". */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// STATUS_CHANGE is dropped so the list holds only each job's steps and outcome.
			if (action.startsWith(BROADCAST) && !action.endsWith("STATUS_CHANGE"))
				sent.add(action.substring(BROADCAST.length()) + " "
						+ (intent.hasExtra(AudioCacheService.FROM_URI_EXTRA) ? intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA)
						: intent.hasExtra(AudioCacheService.FILE_EXTRA) ? intent.getStringExtra(AudioCacheService.FILE_EXTRA)
						: intent.getStringExtra(AudioCacheService.FILENAME_EXTRA)));
		}
		return sent;
	}

	private void await(String uri, CacheState state) throws InterruptedException {
		// At most 500 polls of 10 ms, about 5 seconds, idling each time so state changes posted
		// from the download's thread take effect; the assert then reports the last state if the
		// wanted one never came.
		for (int i = 0; i < 500 && service.getState(uri) != state; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(state, service.getState(uri));
	}

	@Test
	public void downloadsEachUriIntoTheCacheOnce() throws Exception {
		String a = url("a.mp3");
		String b = url("b.ogg");
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, a);
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, b);
		runStarted();
		assertArrayEquals(TRACK_A, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
		assertArrayEquals(TRACK_B, Files.readAllBytes(new File(service.getFilePath(b)).toPath()));

		// A by then cached for the second time, this request must give ALREADY_IN_CACHE and no new
		// DOWNLOADING.
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, a);
		runStarted();
		assertEquals(asList("DOWNLOADING " + a, "DOWNLOADED " + a, "DOWNLOADING " + b, "DOWNLOADED " + b,
				"ALREADY_IN_CACHE " + a), broadcasts());
	}

	@Test
	public void refusedOrFailedDownloadEndsInErrorAndCancelledOneInCancelled() throws Exception {
		String page = url("page");
		String missing = url("missing");
		// /page is served as HTML and /missing as a 404; both must end in ERROR and leave no file
		// behind.
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, page);
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, missing);
		runStarted();
		assertEquals(asList("ERROR " + page, "ERROR " + missing), broadcasts());
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getFilePath(missing)).exists());

		String slow = url("slow.mp3");
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, slow);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The intent goes to onStartCommand rather than onHandleIntent, so the download runs while
		// the test goes on to poll for DOWNLOADING.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		await(slow, CacheState.DOWNLOADING);
		// The cancel queues a second intent for the downloader, which the next line hands over as
		// start id 2.
		service.cancelDownload(slow);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the rest of the body lets the server handler finish, so the transfer can end
		// once the cancel is seen.
		release.countDown();
		await(slow, CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String a = url("a.mp3");
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, a);
		runStarted();
		String path = service.getFilePath(a);
		// Deleting starts no helper service, so one idle is enough to deliver its broadcast.
		start(AudioCacheService.DELETE_ACTION, AudioCacheService.FROM_URI_EXTRA, a);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(a));
		assertEquals("DELETED " + a, broadcasts().get(broadcasts().size() - 1));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		String a = url("a.mp3");
		start(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, a);
		runStarted();
		String path = service.getFilePath(a);
		// A stored position of 4200 with PAUSED lets the reload be checked for more than the file
		// path.
		service.setProgress(a, 4200, CacheState.PAUSED);
		start(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "Audio114717_cache.dat");
		runStarted();
		// With the first service destroyed, the saved file is the only thing shared with the new
		// one.
		controller.destroy();

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		start(AudioCacheService.LOAD_CACHE_ACTION, AudioCacheService.FILENAME_EXTRA, "Audio114717_cache.dat");
		runStarted();
		List<String> sent = broadcasts();
		// Only the last two are checked, because the download's broadcasts come before them.
		assertEquals(asList("SAVED Audio114717_cache.dat", "LOADED Audio114717_cache.dat"), sent.subList(sent.size() - 2, sent.size()));
		assertTrue(service.isCached(a));
		assertEquals(path, service.getFilePath(a));
		assertEquals(CacheState.PAUSED, service.getState(a));
		assertEquals(4200, service.getCacheItem(a).progress);
		// the screens' "reset position"
		service.setProgress(a, 0);
		assertEquals(0, service.getCacheItem(a).progress);
	}
}
