package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Marks a holder of cache records; StatusListener hears each change of a record.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
