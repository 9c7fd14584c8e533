/*
 * Connects the shared section screen to Audio467493_PlaylistManager. Load, save and expand
 * requests become service intents for that manager, and all three name the same playlist file. The
 * overrides return the manager's four broadcast actions and its current playlist. Save and expand
 * store a playlist in the manager before they start the service. The four factory methods each
 * return a new helper that holds this activity, and an item where one is given; the helpers write
 * the activity's trackInfo fields and open or close its dialogs.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Intent;
import android.widget.Toast;

/**
 * Section 467493, a SectionActivity on Audio467493_PlaylistManager; "Track info" runs through
 * its StreamListener, TagsListener, ItemInfo and NoNetwork.
 */
public class Audio467493 extends SectionActivity {
    /**
     * Load, save and expand intents all carry this one name, so every request reads or writes the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio467493_playlist.json";
    /**
     * Static, so the first isReachable answer for this class is kept and reused by every later
     * instance in the process, recreated screens included.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public Audio467493() {
        // Hands the section's title, row layout and playlist path to the base constructor; this
        // class keeps no per-instance state of its own.
        super(R.string.Audio467493_activity_title, R.layout.audio_list_row_audio467493,
                "Audio467493/playlist_895526_702461_467493");
    }

    @Override
    protected boolean isParentReachable() {
        // The package lookup runs only on the first call, because the static checker keeps its
        // answer from then on.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    String[] managerBroadcasts() {
        // A new array on every call, in the order loaded, expanded, not loaded, error, built from
        // the manager's own constants.
        return new String[] { Audio467493_PlaylistManager.INTENT_PLAYLIST_LOADED, Audio467493_PlaylistManager.INTENT_PLAYLIST_EXPANDED,
                Audio467493_PlaylistManager.INTENT_PLAYLIST_NOT_LOADED, Audio467493_PlaylistManager.INTENT_PLAYLIST_ERROR };
    }

    @Override
    Playlist managerPlaylist() {
        // Returns whatever the manager holds at the moment, which may be a playlist set by
        // savePlaylist or expandPlaylist.
        return Audio467493_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void loadPlaylist(long maxAge) {
        // createLoadIntent names the file, and maxAge is added to the same intent, so the manager
        // gets both in one request.
        Intent load = Audio467493_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        load.putExtra(Audio467493_PlaylistManager.EXTRA_MAX_AGE, maxAge);
        this.startService(load);
    }

    /**
     * The playlist goes to the manager before the SAVE intent; no save overlaps a running save or
     * expand.
     */
    @Override
    void savePlaylist(Playlist playlist) {
        // While a save or expand is running, the call returns without storing the playlist, so
        // that change reaches neither the manager nor the file.
        if (!Audio467493_PlaylistManager.isSavingOrExpanding(this)) {
            Audio467493_PlaylistManager.setCurrentPlaylist(playlist);
            this.startService(new Intent(Audio467493_PlaylistManager.ACTION_SAVE, null, this, Audio467493_PlaylistManager.class)
                    .putExtra(Audio467493_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
    }

    @Override
    void expandPlaylist(Playlist placeholder) {
        // As in savePlaylist, the playlist is stored in the manager before the intent is started.
        Audio467493_PlaylistManager.setCurrentPlaylist(placeholder);

        // The four array ids give the files, titles, descriptions and track types;
        // EXTRA_EXPAND_AND_SAVE set to true pairs the expand with a save to PLAYLIST_FILE.
        this.startService(new Intent(Audio467493_PlaylistManager.ACTION_EXPAND, null, this, Audio467493_PlaylistManager.class)
                .putExtra(Audio467493_PlaylistManager.EXTRA_EXPAND_FILES_RES_ID, R.array.Audio467493_track_files)
                .putExtra(Audio467493_PlaylistManager.EXTRA_EXPAND_TITLES_RES_ID, R.array.Audio467493_track_titles)
                .putExtra(Audio467493_PlaylistManager.EXTRA_EXPAND_DESCRIPTIONS_RES_ID, R.array.Audio467493_track_descriptions)
                .putExtra(Audio467493_PlaylistManager.EXTRA_EXPAND_TRACK_TYPES_RES_ID, R.array.Audio467493_track_types)
                .putExtra(Audio467493_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio467493_PlaylistManager.EXTRA_EXPAND_AND_SAVE, true));
    }

    @Override
    TrackMetadataFetcher.Listener streamListener(AudioItem item) {
        // Each call makes a new listener tied to this item, so a late reply is applied to the
        // track it was asked for.
        return new StreamListener(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new TagsListener(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new ItemInfo(this, item);
    }

    @Override
    Runnable noNetwork() {
        return new NoNetwork(this);
    }

    /**
     * Keeps a strong reference to the activity for as long as the fetcher holds this listener.
     */
    static final class StreamListener implements TrackMetadataFetcher.Listener {
        final Audio467493 activity;
        final AudioItem item;

        StreamListener(Audio467493 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String html, int responseCode) {
            // Only codes -3 and -1 store the returned html in lastBadHtml; any other code leaves
            // the field as it was and shows nothing.
            switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            }
        }

        @Override
        public final void onMetadata(TrackMetadata md) {
            // The item is passed with the metadata, so showTrackInfo knows which track the data
            // belongs to.
            this.activity.showTrackInfo(this.item, md);
        }
    }

    static final class TagsListener implements TrackInfoCallback {
        final Audio467493 activity;
        final AudioItem item;

        TagsListener(Audio467493 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // Removing dialog 3 and resetting the state first means no field from an earlier track
            // survives.
            this.activity.removeDialog(3);
            this.activity.resetTrackInfoState();

            this.activity.trackInfoTitle = this.item.title;
            // A null TrackInfo gives empty strings, not nulls, for artist, album and year; the
            // title and description always come from the item.
            if (ti != null) {
                this.activity.trackInfoArtist = ti.artist;
                this.activity.trackInfoAlbum = ti.album;
                this.activity.trackInfoYear = ti.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The view is refreshed before showingTrackInfo is set and updateTrackInfoDisplay
            // runs, and dialog 2 opens last.
            this.activity.refreshTrackInfoView();

            this.activity.showingTrackInfo = true;
            this.activity.updateTrackInfoDisplay();
            this.activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with only the item's title and description; every other field is cleared. Unlike
     * the metadata path, dialog 2 is discarded before the fields are filled.
     */
    static final class ItemInfo implements Runnable {
        final Audio467493 activity;
        final AudioItem item;

        ItemInfo(Audio467493 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfoState();

            // Here updateTrackInfoDisplay runs right after the reset, before the fields are filled
            // and before showingTrackInfo is true, which is a different order from TagsListener.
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

    /**
     * Closes dialog 3 and shows a toast.
     */
    static final class NoNetwork implements Runnable {
        final Audio467493 activity;

        NoNetwork(Audio467493 activity) {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is closed; no trackInfo field is touched.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
