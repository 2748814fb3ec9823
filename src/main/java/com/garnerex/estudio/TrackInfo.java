package com.garnerex.estudio;

/**
 * The tags of a track; a missing tag is "", never null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.genre = genre == null ? "" : genre;
    }
}
