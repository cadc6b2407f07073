package com.evlevik.djremix.telolet;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in row order, with the current index, the modes and the player state of
 * the current row. Shuffle changes only the order next() and previous() walk, never the rows.
 */
public class Playlist {
	/** the builder path, which is also the assets folder of bundled items */
	private final String id;
	private final List<AudioItem> items;
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/** row indexes in shuffled play order, or null before the first shuffle */
	private int[] order;
	PlaylistSource source;
	String ownerClass;
	/** name, title, description and track type of the whole playlist, kept by the managers */
	String name;
	String title;
	String description;
	String trackType;

	public Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items != null ? items : new ArrayList<AudioItem>();
	}

	public String getId() {
		return id;
	}

	public String getFolder() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTrackType() {
		return trackType;
	}

	public List<AudioItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at a row, or null for a row out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key of the row's entry (its URI), under which the cache keeps a bookmark. */
	public String getEntry(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(item, items.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(uri, items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/** Draws a new play order for shuffle mode. */
	public void shuffle() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			rows.add(i);
		}
		Collections.shuffle(rows);
		order = new int[rows.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rows.get(i);
		}
	}

	/** In shuffle mode a playlist with no order of its size yet (a loaded one) draws one first. */
	private int[] playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		int[] rows = new int[items.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		return rows;
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. At the end of a track (any reason but MANUAL)
	 * ONE_TRACK stays on the same track. After the last track only ALL_TRACKS goes on, from the
	 * top. Returns false when there is no track to move to; the index is then left as it was.
	 */
	public boolean next(TrackChangeReason reason) {
		if (reason != TrackChangeReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 0) {
			currentIndex = playOrder[0];
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first only ALL_TRACKS goes on,
	 * from the last. With no current track it moves to the first. Returns false when it stays.
	 */
	public boolean previous() {
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (position == -1 && playOrder.length > 0) {
			currentIndex = playOrder[0];
		} else if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 0) {
			currentIndex = playOrder[playOrder.length - 1];
		} else {
			return false;
		}
		return true;
	}

	/** Same logical playlist: the same id, whatever its items. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same object, or one with the same shuffled play order. */
	public boolean isSameInstance(Playlist other) {
		return this == other || (other != null && order != null && Arrays.equals(order, other.order));
	}

	/** Called before playlists are compared; a playlist needs no preparation. */
	public static void prepare() {
	}

	/** A playlist is expandable when one of its entries is a feed, whose tracks must be fetched. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.parse(type) == AudioItem.Type.FEED) {
				return true;
			}
		}
		return false;
	}
}
