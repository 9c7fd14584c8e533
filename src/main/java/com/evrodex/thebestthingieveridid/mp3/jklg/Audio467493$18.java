package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Opens dialog 2 with only the item's title and description; every other field is cleared. Unlike
 * the metadata path, the animation starts before the fields are filled.
 */
final class Audio467493$18 implements Runnable {
    final com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 roundDialog;
    final com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem item;

    Audio467493$18(com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 outer, com.evrodex.thebestthingieveridid.mp3.jklg.AudioItem p2) {
        this.roundDialog = outer;
        this.item = p2;
    }

    @Override
    public final void run()
    {
        this.roundDialog.removeDialog(3);
        this.roundDialog.stopBlink();

        this.roundDialog.startRefreshAnimation();

        this.roundDialog.trackInfoTitle = this.item.title;
        this.roundDialog.trackInfoArtist = "";
        this.roundDialog.trackInfoAlbum = "";
        this.roundDialog.trackInfoYear = "";
        this.roundDialog.trackInfoShoutcast = "";
        this.roundDialog.trackInfoDescription = this.item.description;
        this.roundDialog.refreshList();

        this.roundDialog.showingTrackInfo = true;
        this.roundDialog.showDialog(2);
    }
}
