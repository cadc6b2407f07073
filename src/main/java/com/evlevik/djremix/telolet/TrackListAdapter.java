/*
 * Holds the activity used for inflating, the row layout id and a playlist that can be swapped;
 * setPlaylist tells the list to redraw. Count and item lookups treat a null playlist as zero rows.
 */
package com.evlevik.djremix.telolet;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's list: one per playlist item, in row order, showing its title and a mark
 * on the playlist's current track.
 */
public class TrackListAdapter extends BaseAdapter {
	private final Activity activity;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Activity activity, Playlist playlist, int rowLayout) {
		this.activity = activity;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no playlist the count is 0, so the list never asks getView for a row.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a new one is inflated without being attached, because
		// the ListView adds it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		// GONE rather than INVISIBLE, so rows that are not current keep no space for the mark.
		row.findViewById(R.id.row_playing).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
		return row;
	}
}
