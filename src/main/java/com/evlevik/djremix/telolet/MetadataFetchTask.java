package com.evlevik.djremix.telolet;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html at the root of the stream's server) in the background
 * and parses it into a LoadResult. A failure goes to onError with the stream's URI and a code: -1
 * the page is not a status page, -2 the server could not be reached, -3 the server answered with an
 * error status. The result (the empty one after a failure) then goes to onResult on the UI thread,
 * unless the task was cancelled.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, LoadResult>
		implements MetadataTaskListener {
	private final AudioCallback listener;

	MetadataFetchTask(AudioCallback listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		String uri = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Stream servers send the stream itself, not the page, to clients that are not browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					listener.onError(uri, -3);
					return LoadResult.empty();
				}
				StringBuilder page = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					page.append(line);
				}
				// The body is CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; the title may hold commas.
				String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
				if (fields.length < 7) {
					listener.onError(uri, -1);
					return LoadResult.empty();
				}
				return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException e) {
			listener.onError(uri, -1);
		} catch (IOException e) {
			listener.onError(uri, -2);
		}
		return LoadResult.empty();
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		listener.onResult(result);
	}
}
