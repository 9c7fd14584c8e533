/*
 * Connects the shared section screen to Audio467557_PlaylistManager. Action names are built as
 * getActionPrefix() plus a suffix such as "action.SAVE" or "broadcast.ERROR", and extra keys as
 * EXTRA plus a name, so a misspelt suffix or name produces a different string. Load, save and
 * expand all name one playlist file, and save and expand store a playlist in the manager before
 * they start the service. The four factory methods return new helpers bound to this activity, and
 * to an item where one is given, that fill the trackInfo fields and open or close dialogs.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Intent;
import android.widget.Toast;

/**
 * Section 467557, a SectionActivity on Audio467557_PlaylistManager; "Track info" runs through
 * its StreamListener, TagsListener, ItemInfo and NoNetwork. The manager keeps its action names
 * private, so they are built here from its prefix.
 */
public class Audio467557 extends SectionActivity
{
    /**
     * Every extra key is this string plus a name, for example EXTRA + "FILENAME", so keys here
     * must be spelt exactly alike wherever they are used.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Load, save and expand intents all carry this name, so they act on a single saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio467557_playlist.json";
    /**
     * Static, so the first reachability answer is kept and reused by every instance of this class
     * in the process.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public Audio467557()
    {
        // Passes the section title, row layout and playlist path to the base constructor.
        super(R.string.Audio467557_activity_title, R.layout.audio_list_row_audio467557,
                "Audio467557/playlist_895526_702461_467557");
    }

    @Override
    protected boolean isParentReachable()
    {
        // The package lookup happens once per process; later calls return the stored result.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    String[] managerBroadcasts()
    {
        // The prefix is read once per call; with a prefix p, the first entry is p +
        // "broadcast.PLAYLIST_LOADED", followed by expanded, not loaded and error.
        String prefix = Audio467557_PlaylistManager.getActionPrefix();
        return new String[] { prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR" };
    }

    @Override
    Playlist managerPlaylist()
    {
        // Returns the playlist the manager holds now, possibly the one just set by savePlaylist or
        // expandPlaylist.
        return Audio467557_PlaylistManager.getPlaylist();
    }

    @Override
    void loadPlaylist(long maxAge)
    {
        Intent load = Audio467557_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // The age limit is added to the load intent that createLoadIntent built for the same file.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        this.startService(load);
    }

    /**
     * The playlist goes to the manager before the SAVE intent; no save overlaps a running save or
     * expand.
     */
    @Override
    void savePlaylist(Playlist playlist)
    {
        // If a save or expand is still running, nothing is stored or sent, and this playlist is
        // dropped.
        if (!Audio467557_PlaylistManager.isSavingOrExpanding(this))
        {
            Audio467557_PlaylistManager.setPlaylist(playlist);
            // The SAVE action is built fresh on each call from the prefix, and the file name is
            // its only extra.
            this.startService(new Intent(Audio467557_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                    Audio467557_PlaylistManager.class).putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
    }

    @Override
    void expandPlaylist(Playlist placeholder)
    {
        // The placeholder goes to the manager first, in the same order as savePlaylist.
        Audio467557_PlaylistManager.setPlaylist(placeholder);

        // Carries the four array ids (files, titles, descriptions, track types), the file name,
        // and SAVE_AFTER_EXPANDING set to true so the expanded list is also saved.
        this.startService(new Intent(Audio467557_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio467557_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio467557_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio467557_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio467557_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio467557_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    TrackMetadataFetcher.Listener streamListener(AudioItem item)
    {
        // A new listener per request, bound to this item, so its reply cannot be applied to a
        // different track.
        return new StreamListener(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item)
    {
        return new TagsListener(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item)
    {
        return new ItemInfo(this, item);
    }

    @Override
    Runnable noNetwork()
    {
        return new NoNetwork(this);
    }

    static final class StreamListener implements TrackMetadataFetcher.Listener
    {
        /**
         * A strong reference, held for as long as the fetcher keeps the listener.
         */
        final Audio467557 outer;
        final AudioItem item;

        StreamListener(Audio467557 outer, AudioItem audioItem)
        {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackMetadata)
        {
            // The item travels with the metadata, so showTrackInfo can tie the data to the right
            // track.
            this.outer.showTrackInfo(this.item, trackMetadata);
        }

        @Override
        public final void onError(String html, int state)
        {
            // only states -3 and -1 keep the returned text
            if (state == -3 || state == -1)
            {
                this.outer.lastBadHtml = html;
            }
        }
    }

    static final class TagsListener implements TrackInfoCallback
    {
        final Audio467557 outer;
        final AudioItem item;

        TagsListener(Audio467557 outer, AudioItem audioItem)
        {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Closing dialog 3 and resetting first clears every field left from an earlier track.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfoState();
            this.outer.trackInfoTitle = item.title;
            // With no TrackInfo, artist, album and year become empty strings; the title and
            // description are still taken from the item.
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
            // Shoutcast is cleared on this path whether or not tags were found.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = item.description;

            // The fields are refreshed into the view before the flag is set and the display
            // updated; dialog 2 is shown last.
            this.outer.refreshTrackInfoView();
            this.outer.showingTrackInfo = true;
            this.outer.updateTrackInfoDisplay();
            this.outer.showDialog(2);
        }
    }

    static final class ItemInfo implements Runnable
    {
        final Audio467557 outer;
        final AudioItem item;

        ItemInfo(Audio467557 outer, AudioItem audioItem)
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
            this.outer.resetTrackInfoState();
            // updateTrackInfoDisplay runs before the fields are filled and before showingTrackInfo
            // becomes true, unlike in TagsListener.
            this.outer.updateTrackInfoDisplay();
            this.outer.trackInfoTitle = item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = item.description;
            this.outer.refreshTrackInfoView();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    static final class NoNetwork implements Runnable
    {
        final Audio467557 outer;

        NoNetwork(Audio467557 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is removed; the trackInfo fields keep whatever they held before.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
