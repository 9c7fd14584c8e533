package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * A file's artist, album and year tags; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
