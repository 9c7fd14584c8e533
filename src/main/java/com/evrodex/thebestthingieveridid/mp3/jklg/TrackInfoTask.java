/*
 * Accepts any of three listener kinds and turns each into MetadataTask's retrieved-listener.
 * doInBackground reads the descriptor through MetadataTask.read with no URL, and onPostExecute
 * passes the result to MetadataTask.deliver.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset with MediaMetadataRetriever and closes the descriptor. Reports
 * as MetadataTask does.
 */
final class TrackInfoTask extends AsyncLoader<AssetFileDescriptor, Void, TrackMetadata> {
    private final MetadataTask.OnMetadataRetrievedListener listener;

    TrackInfoTask(MetadataTask.OnMetadataRetrievedListener listener) {
        this.listener = listener;
    }

    TrackInfoTask(OnTaskCompleted listener) {
        this(MetadataTask.forList(listener));
    }

    TrackInfoTask(TrackInfoCallback callback) {
        this(MetadataTask.forInfo(callback));
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read; any others passed to execute are ignored.
        return MetadataTask.read(null, assets[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        MetadataTask.deliver(this.listener, metadata);
    }
}
