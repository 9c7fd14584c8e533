package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467557$17 implements TrackInfoCallback
{
    final Audio467557 outer;
    final AudioItem item;

    Audio467557$17(Audio467557 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio467557.access$5300(this.outer);
        this.outer.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings, so the dialog
        // shows only the item's title and description.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always empty on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;

        Audio467557.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio467557.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
