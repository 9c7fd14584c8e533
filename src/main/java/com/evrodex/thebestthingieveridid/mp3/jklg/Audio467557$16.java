package com.evrodex.thebestthingieveridid.mp3.jklg;

final class Audio467557$16 implements TrackMetadataFetcher.Listener
{
    final Audio467557 outer;
    final AudioItem item;

    Audio467557$16(Audio467557 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        // The metadata is passed along with the item this listener was created for, not with
        // whatever item is current later.
        Audio467557.access$3300(this.outer, this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int state)
    {
        // only states -3 and -1 keep the returned text
        if (state == -3 || state == -1)
        {
            // This overwrites any earlier text. Other states leave the last kept value in place.
            this.outer.lastBadHtml = html;
        }
    }
}
