/*
 * Each setter stores one tag and returns the builder, so calls chain in any order; build passes
 * the six values to TrackInfo2 as they stand.
 */
package com.evlevik.djremix.telolet;

/**
 * Collects the tags read from a track and builds its TrackInfo2.
 */
final class MetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	MetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	MetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	MetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	MetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	MetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	/**
	 * A tag never set is passed as null; build can be called again and reflects any later setter
	 * calls.
	 */
	TrackInfo2 build() {
		return new TrackInfo2(title, artist, album, year, duration, genre);
	}
}
