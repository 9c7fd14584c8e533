/*
 * Passes one AudioItem's metadata fetch results to the Audio467553 activity. Success hands the
 * item and metadata to showTrackInfo. An error with status -3 or -1 stores the returned HTML in
 * lastBadHtml, and any other status is ignored.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467553$16 implements TrackMetadataFetcher.Listener {
    final Audio467553 activity;
    final AudioItem item;

    Audio467553$16(final Audio467553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMeta) {
        this.activity.showTrackInfo(this.item, trackMeta);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3: {
                this.activity.lastBadHtml = html;
                return;
            }
            case -1: {
                this.activity.lastBadHtml = html;
                return;
            }
        }
    }
}
