package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Intent;

/**
 * Section 467557, a SectionActivity on Audio467557_PlaylistManager; "Track info" runs through
 * Audio467557$16..$19. The manager keeps its action names private, so they are built here from its
 * prefix.
 */
public class Audio467557 extends SectionActivity
{
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio467557_playlist.json";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public Audio467557()
    {
        super(R.string.Audio467557_activity_title, R.layout.audio_list_row_audio467557,
                "Audio467557/playlist_895526_702461_467557");
    }

    static void access$3300(Audio467557 activity, AudioItem item, TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    static void access$5100(Audio467557 activity)
    {
        activity.refreshTrackInfoView();
    }

    static void access$5300(Audio467557 activity)
    {
        activity.resetTrackInfoState();
    }

    static void access$5500(Audio467557 activity)
    {
        activity.updateTrackInfoDisplay();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    String[] managerBroadcasts()
    {
        String prefix = Audio467557_PlaylistManager.getActionPrefix();
        return new String[] { prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR" };
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio467557_PlaylistManager.getPlaylist();
    }

    @Override
    void loadPlaylist(long maxAge)
    {
        Intent load = Audio467557_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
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
        if (!Audio467557_PlaylistManager.isSavingOrExpanding(this))
        {
            Audio467557_PlaylistManager.setPlaylist(playlist);
            this.startService(new Intent(Audio467557_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                    Audio467557_PlaylistManager.class).putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
    }

    @Override
    void expandPlaylist(Playlist placeholder)
    {
        Audio467557_PlaylistManager.setPlaylist(placeholder);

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
        return new Audio467557$16(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item)
    {
        return new Audio467557$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item)
    {
        return new Audio467557$18(this, item);
    }

    @Override
    Runnable noNetwork()
    {
        return new Audio467557$19(this);
    }
}
