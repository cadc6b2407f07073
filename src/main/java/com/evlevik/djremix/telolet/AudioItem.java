package com.evlevik.djremix.telolet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For a bundled asset the URI is a file name inside the playlist's
 * folder; otherwise it is the address of a remote file, a live stream or a feed.
 */
public class AudioItem implements Parcelable {
	/**
	 * Track types, written in the track_types arrays as their lowercase names.
	 */
	public enum Type {
		/** a file bundled in the app's assets */
		ASSET,
		/** a remote file that can be cached */
		REMOTE,
		/** a live stream */
		STREAM,
		/** an entry whose tracks are fetched, which makes the playlist expandable */
		FEED;

		public static Type parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null, null);

	private final String uri;
	private final String title;
	private final String album;
	private final String artist;
	private final String artistDetail;
	private final String description;
	private final String genre;
	private final Type type;

	public AudioItem(String uri, String title, String album, String artist, String artistDetail,
			String description, String genre, Type type) {
		this.uri = uri;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.artistDetail = artistDetail;
		this.description = description;
		this.genre = genre;
		this.type = type;
	}

	/** The item that stands for "no item"; no real item is the same as it. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getArtistDetail() {
		return artistDetail;
	}

	public String getDescription() {
		return description;
	}

	public String getGenre() {
		return genre;
	}

	public Type getType() {
		return type;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** Only a network address is worth sharing; an asset's file name is not. */
	public boolean hasShareableUri() {
		return type != null && type != Type.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
				&& TextUtils.equals(artistDetail, other.artistDetail)
				&& TextUtils.equals(description, other.description) && TextUtils.equals(genre, other.genre)
				&& type == other.type;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(artistDetail);
		out.writeString(description);
		out.writeString(genre);
		out.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String artistDetail = in.readString();
			String description = in.readString();
			String genre = in.readString();
			String type = in.readString();
			return new AudioItem(uri, title, album, artist, artistDetail, description, genre,
					type != null ? Type.valueOf(type) : null);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
