package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Receives a file's tags on the main thread; null when the file has none or can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
