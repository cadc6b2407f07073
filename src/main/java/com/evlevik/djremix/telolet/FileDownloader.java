package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one job at a time, sending the ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE); a cancelled or failed job leaves no file. The CANCEL
 * action stops the running job for FROM_URI.
 */
public class FileDownloader extends IntentService {

	static final String CANCEL_ACTION = "com.evlevik.djremix.telolet.FileDownloader.action.CANCEL";

	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is seen at once, not after the job it cancels; it is still queued so the
		// service stops when the queue is done.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
			cancelUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL_ACTION.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
		String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evlevik.djremix.telolet.extra.UNACCEPTABLE_MIME_TYPES");
		cancelUri = null;
		File file = new File(path);
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.evlevik.djremix.telolet.extra.ACCEPT_HEADER"));
			in = connection.getInputStream();
			String type = connection.getContentType();
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);
			broadcast("DOWNLOADING", uri, path, autoplay, null);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				if (uri.equals(cancelUri)) {
					out.close();
					file.delete();
					broadcast("CANCELLED", uri, path, autoplay, null);
					return;
				}
				out.write(buffer, 0, n);
			}
			out.close();
			broadcast("DOWNLOADED", uri, path, autoplay, null);
		} catch (IOException e) {
			file.delete();
			broadcast("ERROR", uri, path, autoplay, e.toString());
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
	}

	private void broadcast(String result, String uri, String path, boolean autoplay, String errorMessage) {
		Intent broadcastIntent = new Intent("com.evlevik.djremix.telolet.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, uri);
		broadcastIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, path);
		broadcastIntent.putExtra(AudioCacheService.AUTOPLAY_EXTRA, autoplay);
		broadcastIntent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, errorMessage);
		sendBroadcast(broadcastIntent);
	}
}
