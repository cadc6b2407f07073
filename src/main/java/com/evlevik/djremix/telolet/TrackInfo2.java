package com.evlevik.djremix.telolet;

/**
 * A track's tags as MetadataTask and RemoteInfoTask read them (built by MetadataBuilder). Any tag
 * may be null.
 */
final class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(null, null, null, null, null, null);

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	TrackInfo2(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** The result when no tags could be read. */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
