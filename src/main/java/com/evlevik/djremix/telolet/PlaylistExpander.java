package com.evlevik.djremix.telolet;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the expanded playlist of a playlist manager: the source playlist's own fields and items,
 * then one track per entry of the four string arrays. cancel() may be called from another thread;
 * expand() then returns null.
 */
public class PlaylistExpander {
	private final String id;
	private final String name;
	private List<AudioItem> items;
	private String title;
	private String description;
	private String trackType;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander setItems(List<AudioItem> items) {
		this.items = items;
		return this;
	}

	public PlaylistExpander setTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setTrackType(String trackType) {
		this.trackType = trackType;
		return this;
	}

	/** Entry i of each array describes track i. */
	public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/** The expanded playlist, or null when cancelled. */
	public Playlist expand() {
		state = TaskState.RUNNING;
		List<AudioItem> expanded = new ArrayList<AudioItem>();
		if (items != null) {
			expanded.addAll(items);
		}
		for (int i = 0; i < files.length; i++) {
			if (cancelled) {
				return null;
			}
			expanded.add(new AudioItem(files[i], titles[i], null, null, null, descriptions[i], null,
					AudioItem.Type.parse(trackTypes[i])));
		}
		Playlist playlist = new Playlist(id, expanded);
		playlist.name = name;
		playlist.title = title;
		playlist.description = description;
		playlist.trackType = trackType;
		state = TaskState.FINISHED;
		return cancelled ? null : playlist;
	}

	public void cancel() {
		cancelled = true;
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
