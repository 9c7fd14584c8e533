package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * What a track-info request found: a live stream's status-page numbers, or a file's tags. The one
 * shared empty() instance means nothing was found; callers compare with it by reference.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("", null);

    private final String description;
    /** The file's tags; null for a stream. */
    final TrackInfo info;
    /** Non-zero when the stream (or file) answered as up. */
    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;

    TrackMetadata(String description, TrackInfo info) {
        this.description = (description != null) ? description : "";
        this.info = info;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The stream's current song title, or the file's tags on one line; never null. */
    String getDescription() {
        return this.description;
    }
}
