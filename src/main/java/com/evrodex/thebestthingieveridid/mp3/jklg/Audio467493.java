package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Intent;

/**
 * Section 467493, a SectionActivity on Audio467493_PlaylistManager; "Track info" runs through
 * Audio467493$16..$19.
 */
public class Audio467493 extends SectionActivity {
    private static final String PLAYLIST_FILE = "Audio467493_playlist.json";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public Audio467493() {
        super(R.string.Audio467493_activity_title, R.layout.audio_list_row_audio467493,
                "Audio467493/playlist_895526_702461_467493");
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    String[] managerBroadcasts() {
        return new String[] { Audio467493_PlaylistManager.INTENT_PLAYLIST_LOADED, Audio467493_PlaylistManager.INTENT_PLAYLIST_EXPANDED,
                Audio467493_PlaylistManager.INTENT_PLAYLIST_NOT_LOADED, Audio467493_PlaylistManager.INTENT_PLAYLIST_ERROR };
    }

    @Override
    Playlist managerPlaylist() {
        return Audio467493_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void loadPlaylist(long maxAge) {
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
        if (!Audio467493_PlaylistManager.isSavingOrExpanding(this)) {
            Audio467493_PlaylistManager.setCurrentPlaylist(playlist);
            this.startService(new Intent(Audio467493_PlaylistManager.ACTION_SAVE, null, this, Audio467493_PlaylistManager.class)
                    .putExtra(Audio467493_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
    }

    @Override
    void expandPlaylist(Playlist placeholder) {
        Audio467493_PlaylistManager.setCurrentPlaylist(placeholder);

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
        return new Audio467493$16(this, item);
    }

    @Override
    TrackInfoCallback tagsListener(AudioItem item) {
        return new Audio467493$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audio467493$18(this, item);
    }

    @Override
    Runnable noNetwork() {
        return new Audio467493$19(this);
    }

    /** resetTrackInfoState, under the name Audio467493$17/$18 call. */
    void stopBlink() {
        this.resetTrackInfoState();
    }

    /** refreshTrackInfoView, under the name Audio467493$17/$18 call. */
    void refreshList() {
        this.refreshTrackInfoView();
    }

    /** updateTrackInfoDisplay, under the name Audio467493$17/$18 call. */
    void startRefreshAnimation() {
        this.updateTrackInfoDisplay();
    }
}
