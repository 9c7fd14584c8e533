package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Keeps the error page for response codes -3 and -1 and shows the metadata for the captured item.
 */
final class Audio467493$16 implements com.evrodex.thebestthingieveridid.mp3.jklg.TrackMetadataFetcher.Listener {
    final com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 roundDialog;
    final com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem item;

    Audio467493$16(com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 outer, com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem p2) {
        this.roundDialog = outer;
        this.item = p2;
    }

    @Override
    public final void onError(String html, int responseCode) {
        // All other response codes are ignored and leave lastBadHtml as it was.
        switch (responseCode) {
        case -3:
        case -1:
            this.roundDialog.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        this.roundDialog.showTrackInfo(this.item, md);
    }
}
