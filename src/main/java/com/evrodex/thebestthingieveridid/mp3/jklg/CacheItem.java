package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * The cache record of one uri: its download and play state, whether a downloaded copy is
 * available offline, where that copy is, and the saved resume position.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    Status status = Status.NONE;
    boolean available;
    String path = "";
    int progress;
    int position;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.available = available;
        item.path = path;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
