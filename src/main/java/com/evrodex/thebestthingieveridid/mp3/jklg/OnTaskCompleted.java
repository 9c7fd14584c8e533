package com.evrodex.thebestthingieveridid.mp3.jklg;

import java.util.List;

/**
 * Result of a track-info task: null when it failed, otherwise a list whose element 0 is the
 * TrackMetadata. Called on the main thread.
 */
interface OnTaskCompleted {
    void onTaskCompleted(List<?> result);
}
