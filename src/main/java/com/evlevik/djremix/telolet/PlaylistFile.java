/*
 * Saves a Playlist as one JSON object in an app-private file and reads it back, tracking progress
 * in a volatile TaskState that other threads may poll or set to CANCELLED. open and save move the
 * state from PENDING through RUNNING to FINISHED, or to FAILED on an error, while a cancel seen on
 * the way leaves CANCELLED. Both use the same keys, so a saved file opens into a playlist with the
 * same fields and items, but not its modes or current index, which are never written.
 */
package com.evlevik.djremix.telolet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files: its fields, all its items and the time it was
 * saved (lastModified, in wall-clock milliseconds). A manager may set state to CANCELLED from
 * another thread; open then stops and save throws.
 */
public class PlaylistFile {
	/**
	 * Volatile so that a CANCELLED set on another thread is seen by the checks in open and save.
	 */
	public volatile TaskState state = TaskState.PENDING;
	public long lastModified;
	private Playlist playlist;

	/** For open. */
	public PlaylistFile() {
	}

	/** For save. */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
	 * read or is not a playlist.
	 */
	public void open(Context context, String filename) throws FileNotFoundException, IOException {
		// A file cancelled before opening is never read and stays CANCELLED.
		if (state == TaskState.CANCELLED) {
			return;
		}
		state = TaskState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks and checks for a cancel between chunks, so a cancel stops a
				// long read at the next chunk.
				for (int n = in.read(buffer); n != -1 && state != TaskState.CANCELLED; n = in.read(buffer)) {
					text.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == TaskState.CANCELLED) {
				return;
			}
			// A missing id or items key throws JSONException, and an unknown type or source name
			// makes valueOf throw IllegalArgumentException; both become IOException.
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String type = string(item, "type");
				items.add(new AudioItem(string(item, "uri"), string(item, "title"), string(item, "album"),
						string(item, "artist"), string(item, "artistDetail"), string(item, "description"),
						string(item, "genre"), type != null ? AudioItem.Type.valueOf(type) : null));
			}
			Playlist result = new Playlist(json.getString("id"), items);
			result.name = string(json, "name");
			result.title = string(json, "title");
			result.description = string(json, "description");
			result.trackType = string(json, "trackType");
			String source = string(json, "source");
			result.source = source != null ? PlaylistSource.valueOf(source) : null;
			result.ownerClass = string(json, "ownerClass");
			// lastModified is the time stored by save, not the file's own modification time.
			lastModified = json.getLong("timestamp");
			playlist = result;
			// A cancel arriving after parsing keeps CANCELLED, so readPlaylist returns null even
			// though playlist is set.
			if (state != TaskState.CANCELLED) {
				state = TaskState.FINISHED;
			}
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + " is not a playlist", e);
		} catch (IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + " is not a playlist", e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/** The playlist read by open, or null when none was read. */
	public Playlist readPlaylist(Context context) {
		return state == TaskState.CANCELLED ? null : playlist;
	}

	/** Writes the playlist, stamped with the current time. */
	public void save(Context context, String filename) throws IOException {
		// Sets RUNNING unconditionally, so only a cancel that arrives after this point stops the
		// save.
		state = TaskState.RUNNING;
		try {
			JSONArray items = new JSONArray();
			// JSONObject.put with a null value removes the key, so absent fields are left out of
			// the file and string() reads them back as null.
			for (AudioItem item : playlist.getItems()) {
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("album", item.getAlbum()).put("artist", item.getArtist())
						.put("artistDetail", item.getArtistDetail()).put("description", item.getDescription())
						.put("genre", item.getGenre())
						.put("type", item.getType() != null ? item.getType().name() : null));
			}
			lastModified = System.currentTimeMillis();
			JSONObject object = new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
					.put("title", playlist.getTitle()).put("description", playlist.getDescription())
					.put("trackType", playlist.getTrackType())
					.put("source", playlist.source != null ? playlist.source.name() : null)
					.put("ownerClass", playlist.ownerClass).put("timestamp", lastModified).put("items", items);
			// The cancel check comes before the file is opened, so a cancelled save leaves any
			// earlier file untouched.
			if (state == TaskState.CANCELLED) {
				throw new InterruptedIOException("saving " + filename + " was cancelled");
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(object.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (state != TaskState.CANCELLED) {
				state = TaskState.FINISHED;
			}
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Returns null both for a missing key and for an explicit JSON null.
	 */
	private static String string(JSONObject object, String name) throws JSONException {
		return object.isNull(name) ? null : object.getString(name);
	}
}
