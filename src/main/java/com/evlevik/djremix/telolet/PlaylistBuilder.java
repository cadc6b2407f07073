/*
 * Collects a path, tracks read from four parallel string-array resources, a source, the modes and
 * an owner class, and build() hands them to a new Playlist whose id is that path, the key
 * matches() compares. Each setter returns the builder so calls chain, and setTracks appends to the
 * same list each time it is called.
 */
package com.evlevik.djremix.telolet;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from its path, the four track arrays and the modes.
 */
public class PlaylistBuilder {
	private String path;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private PlaylistSource source;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String ownerClass;

	/** The tracks are read with the context that setTracks is given. */
	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	/** Entry i of each string array describes track i. */
	public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(filesRes);
		String[] titles = resources.getStringArray(titlesRes);
		String[] descriptions = resources.getStringArray(descriptionsRes);
		String[] types = resources.getStringArray(typesRes);
		// The files array sets the count: a titles, descriptions or types array shorter than it
		// throws ArrayIndexOutOfBoundsException, and extra entries are ignored. For example 3
		// files with 2 titles fail on the third track.
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], null, null, null, descriptions[i], null,
					AudioItem.Type.parse(types[i])));
		}
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	public Playlist build() {
		// The builder's own list is passed, not a copy, so a second build() shares its items with
		// the first playlist, and later setTracks calls add to both.
		Playlist playlist = new Playlist(path, items);
		playlist.source = source;
		playlist.ownerClass = ownerClass;
		// The modes default to SEQUENTIAL and OFF when their setters are not called, and the new
		// playlist's index stays -1, with no current track.
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}
}
