package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Closes dialog 3, fills the outer activity's track-info fields from ti and the item, then opens
 * dialog 2.
 */
final class Audio467493$17 implements com.evrodex.thebestthingieveridid.mp3.jklg.TrackInfoCallback {
    final com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 roundDialog;
    final com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem item;

    Audio467493$17(com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 outer, com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem p2) {
        this.roundDialog = outer;
        this.item = p2;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.roundDialog.removeDialog(3);
        this.roundDialog.stopBlink();

        this.roundDialog.trackInfoTitle = this.item.title;
        // A null ti clears artist, album and year so values from an earlier track never show.
        // Title and description always come from the item.
        if (ti != null) {
            this.roundDialog.trackInfoArtist = ti.artist;
            this.roundDialog.trackInfoAlbum = ti.album;
            this.roundDialog.trackInfoYear = ti.year;
        }
        else {
            this.roundDialog.trackInfoArtist = "";
            this.roundDialog.trackInfoAlbum = "";
            this.roundDialog.trackInfoYear = "";
        }
        this.roundDialog.trackInfoShoutcast = "";
        this.roundDialog.trackInfoDescription = this.item.description;
        this.roundDialog.refreshList();

        // Every field is set before showDialog(2), so the dialog sees this track's values.
        this.roundDialog.showingTrackInfo = true;
        this.roundDialog.startRefreshAnimation();
        this.roundDialog.showDialog(2);
    }
}
