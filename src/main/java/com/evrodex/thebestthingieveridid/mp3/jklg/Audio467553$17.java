/*
 * Fills the activity's track-info fields for one AudioItem when a TrackInfo arrives, then opens
 * dialog 2. Dialog 3 is removed and state reset first. Title and description come from the item,
 * and the shoutcast field is set to an empty string.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467553$17 implements TrackInfoCallback {
    final Audio467553 activity;
    final AudioItem item;

    Audio467553$17(final Audio467553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        // The display update runs only after the fields are filled and showingTrackInfo is set,
        // and dialog 2 opens last.
        this.activity.updateTrackInfoDisplay();
        this.activity.showDialog(2);
    }
}
