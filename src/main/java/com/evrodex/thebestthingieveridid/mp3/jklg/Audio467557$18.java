package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467557$18 implements Runnable
{
    final Audio467557 outer;
    final AudioItem item;

    Audio467557$18(Audio467557 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This mirrors the TrackInfoCallback path when no track info is available, so artist,
        // album, year and shoutcast are always empty.
        this.outer.removeDialog(3);
        Audio467557.access$5300(this.outer);
        Audio467557.access$5500(this.outer);
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Audio467557.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
