/*
 * Opens dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast empty. Unlike the TrackInfo callback, updateTrackInfoDisplay runs right after
 * the reset, before the fields are set and before showingTrackInfo becomes true.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467553$18 implements Runnable {
    final Audio467553 activity;
    final AudioItem item;

    Audio467553$18(final Audio467553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.updateTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
