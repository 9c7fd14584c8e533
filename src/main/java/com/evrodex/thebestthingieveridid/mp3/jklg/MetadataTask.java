/*
 * Reads the artist, album, year and bitrate tags of one audio source off the main thread and hands
 * the result to a listener. The AsyncLoader runs doInBackground with the url. read builds a
 * TrackMetadata, or null when the source can't be read. onPostExecute then passes the result to
 * deliver, which calls either onSuccess or onFailure. The OnTaskCompleted and TrackInfoCallback
 * constructors wrap those listener shapes, so all three constructors feed the same path.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file with MediaMetadataRetriever. The listener gets
 * TrackMetadata.empty() when the file has no artist, album or year tag, and onFailure when it
 * can't be read.
 */
final class MetadataTask extends AsyncLoader<String, Void, TrackMetadata> {
    interface OnMetadataRetrievedListener {
        void onSuccess(TrackMetadata metadata);
        void onFailure();
    }

    private final OnMetadataRetrievedListener listener;

    MetadataTask(OnMetadataRetrievedListener listener) {
        this.listener = listener;
    }

    MetadataTask(OnTaskCompleted listener) {
        this(forList(listener));
    }

    MetadataTask(TrackInfoCallback callback) {
        this(forInfo(callback));
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is read; any others are ignored.
        return read(urls[0], null);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        deliver(this.listener, metadata);
    }

    /** Tags of the asset, or of the url when asset is null; null when they can't be read. */
    static TrackMetadata read(String url, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            StringBuilder description = new StringBuilder();
            // Non-empty tags are joined with " - " in artist, album, year order and blanks are
            // skipped: artist "A", no album and year "1999" give "A - 1999".
            for (String tag : new String[] { info.artist, info.album, info.year }) {
                if (tag.length() > 0) {
                    description.append((description.length() > 0) ? " - " : "").append(tag);
                }
            }
            // When all three tags are blank, the empty result is returned and the bitrate is never
            // read.
            if (description.length() == 0) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata(description.toString(), info);
            metadata.online = 1;
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The bitrate tag is in bits per second, so "128000" becomes 128. A tag that is not a
            // number throws NumberFormatException, which the catch below turns into null.
            metadata.bitrate = (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0;
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable source.
            return null;
        } finally {
            // Runs on every exit, including the early empty return, so the retriever is released
            // and the asset descriptor closed however read ends.
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    /**
     * Only a null result, meaning unreadable, reaches onFailure; an empty result counts as a
     * success.
     */
    static void deliver(OnMetadataRetrievedListener listener, TrackMetadata metadata) {
        if (metadata != null) {
            listener.onSuccess(metadata);
        } else {
            listener.onFailure();
        }
    }

    static OnMetadataRetrievedListener forList(final OnTaskCompleted listener) {
        return new OnMetadataRetrievedListener() {
            @Override
            public void onSuccess(TrackMetadata metadata) {
                // Wraps the result as element 0 of a one-item list, the shape OnTaskCompleted
                // expects.
                listener.onTaskCompleted(Collections.singletonList(metadata));
            }

            @Override
            public void onFailure() {
                listener.onTaskCompleted(null);
            }
        };
    }

    static OnMetadataRetrievedListener forInfo(final TrackInfoCallback callback) {
        return new OnMetadataRetrievedListener() {
            @Override
            public void onSuccess(TrackMetadata metadata) {
                // Passes on only the TrackInfo part; the description and bitrate are dropped.
                callback.onTrackInfo(metadata.info);
            }

            @Override
            public void onFailure() {
                callback.onTrackInfo(null);
            }
        };
    }
}
