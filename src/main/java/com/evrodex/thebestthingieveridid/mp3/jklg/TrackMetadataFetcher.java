package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.res.AssetFileDescriptor;

/**
 * Starts one track-info request on the main thread and returns the running task, which the caller
 * may cancel (a cancelled task calls nothing). Every callback runs on the main thread.
 */
final class TrackMetadataFetcher {
    interface Listener {
        void onMetadata(TrackMetadata metadata);

        /** code: StreamInfoTask.NOT_A_STATUS_PAGE (-1), NO_PAGE (-2) or ERROR_PAGE (-3). */
        void onError(String html, int code);
    }

    private TrackMetadataFetcher() {
    }

    /**
     * Reads a live stream's status page. On failure the listener gets onError and then
     * onMetadata(TrackMetadata.empty()), so it always ends with exactly one onMetadata.
     */
    static AsyncLoader<?, ?, ?> fetchStream(String streamUrl, final Listener listener) {
        StreamInfoTask task = new StreamInfoTask(new Listener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                listener.onMetadata(metadata);
            }

            @Override
            public void onError(String html, int code) {
                listener.onError(html, code);
                listener.onMetadata(TrackMetadata.empty());
            }
        });
        task.execute(streamUrl);
        return task;
    }

    /** Reads a bundled asset's tags (and closes it). The callback gets null for none. */
    static AsyncLoader<?, ?, ?> fetchTags(AssetFileDescriptor asset, TrackInfoCallback callback) {
        TrackInfoTask task = new TrackInfoTask(callback);
        task.execute(asset);
        return task;
    }

    /** Reads a remote file's tags. The callback gets null for none. */
    static AsyncLoader<?, ?, ?> fetchTags(String fileUrl, TrackInfoCallback callback) {
        MetadataTask task = new MetadataTask(callback);
        task.execute(fileUrl);
        return task;
    }
}
