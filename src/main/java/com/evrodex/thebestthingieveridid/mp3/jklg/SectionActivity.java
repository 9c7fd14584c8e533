package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The short sections Audio467493 and Audio467557. Their tracks come from the section's playlist
 * manager: loaded when the saved playlist is at most a day old, otherwise expanded from the
 * resource arrays; refreshed from the menu and saved on stop. A tap plays a track through
 * AudioService. "Track info" shows dialog 3 while the section's listeners get the info, then dialog
 * 2. A subclass makes its manager's calls and creates its own listeners.
 */
abstract class SectionActivity extends AndromoActivity implements PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.";
    private static final int GROUP_TRACK_INFO = 6;

    /** The last error page a stream's status request returned; kept by the section's stream listener. */
    volatile String lastBadHtml;
    /** Dialog 2's content is valid, and it is restored after recreation. */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int trackInfoScrollY;
    private View trackInfoView;
    private AudioItem pendingItem;
    private AsyncLoader<?, ?, ?> currentTask;

    private final int titleId;
    private final int rowLayoutId;
    private final String playlistPath;
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshItem;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService bound = (AudioService) ((ServiceBinder<?>) service).serviceReference.get();
            SectionActivity.this.audioService = bound;

            // The service's copy of this playlist knows the playing track.
            if ((bound != null) && (SectionActivity.this.playlist != null) && SectionActivity.this.playlist.isSamePlaylist(bound.getPlaylist())) {
                SectionActivity.this.showPlaylist(bound.getPlaylist());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SectionActivity.this.audioService = null;
        }
    };

    /**
     * The manager's results, and the player's state changes for the rows' playing marker.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String[] broadcasts = SectionActivity.this.managerBroadcasts();

            if (broadcasts[0].equals(action) || broadcasts[1].equals(action)) {
                SectionActivity.this.showPlaylist(SectionActivity.this.managerPlaylist());
                SectionActivity.this.hideRefreshAction();
            } else if (broadcasts[2].equals(action)) {
                SectionActivity.this.expandPlaylist();
            } else if (broadcasts[3].equals(action)) {
                SectionActivity.this.hideRefreshAction();
            } else if (SectionActivity.this.recyclerView.getAdapter() != null) {
                SectionActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /** The section's title, its rows' layout and its placeholder playlist's path. */
    SectionActivity(int titleId, int rowLayoutId, String playlistPath) {
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.playlistPath = playlistPath;
    }

    /** The manager's broadcasts, in this order: playlist loaded, expanded, not loaded, error. */
    abstract String[] managerBroadcasts();

    /** The playlist the manager loaded or expanded last. */
    abstract Playlist managerPlaylist();

    /** Asks the manager for the saved playlist; one older than maxAge ms comes back as not loaded. */
    abstract void loadPlaylist(long maxAge);

    /** Hands the playlist to the manager and has it saved, unless a save or expand is running. */
    abstract void savePlaylist(Playlist playlist);

    /** Hands the empty placeholder to the manager, which fills it from the resource arrays and saves the result. */
    abstract void expandPlaylist(Playlist placeholder);

    /** The section's listener for a live stream's status. */
    abstract TrackMetadataFetcher.Listener streamListener(AudioItem item);

    /** The section's listener for a file's tags. */
    abstract TrackInfoCallback tagsListener(AudioItem item);

    /** The section's task showing the item's own title and description. */
    abstract Runnable itemInfo(AudioItem item);

    /** The section's task for the no-network toast. */
    abstract Runnable noNetwork();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(this.titleId);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String[] info = savedInstanceState.getStringArray("TrackInfo");

            if (info != null) {
                this.trackInfoTitle = info[0];
                this.trackInfoArtist = info[1];
                this.trackInfoAlbum = info[2];
                this.trackInfoYear = info[3];
                this.trackInfoShoutcast = info[4];
                this.trackInfoDescription = info[5];
            }
        }

        IntentFilter filter = new IntentFilter();

        for (String broadcast : this.managerBroadcasts()) {
            filter.addAction(broadcast);
        }

        filter.addAction(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager.registerReceiver(this.receiver, filter);

        // An older or missing playlist comes back as PLAYLIST_NOT_LOADED and is expanded.
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!this.serviceBound) {
            Intent start = new Intent(P + "audio.action.START", null, this, AudioService.class);
            this.serviceBound = this.bindService(start, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlist != null) {
            this.savePlaylist(this.playlist);
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.audioService = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.broadcastManager.unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            outState.putInt("TrackInfoScrollY", this.trackInfoView.getScrollY());
        }

        outState.putStringArray("TrackInfo", new String[] { this.trackInfoTitle, this.trackInfoArtist,
                this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.section_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    /**
     * The refresh item shows its spinner by itself (collapseActionView) until the manager reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            this.expandPlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The playlist is handed to the service with the playing track set, then PLAY starts it. Without
     * a bound service nothing plays.
     */
    @Override
    public final void onItemSelected(int position) {
        if ((this.playlist == null) || (this.playlist.itemAt(position) == null) || (this.audioService == null)) {
            return;
        }

        this.playlist.setCurrentIndex(position);
        this.audioService.setPlaylist(this.playlist);
        this.audioService.setAutoStart(false);
        this.audioService.trackIndex = 0;

        this.startService(new Intent(this.audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", position));
    }

    /**
     * Only track info is offered here: the adapter's playback and download entries (groups 11 to
     * 19) are handled by the full sections alone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        for (int group = 11; group <= 19; group++) {
            menu.removeGroup(group);
        }

        AudioItem item = (this.playlist != null) ? this.playlist.itemAt(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if ((menuItem.getGroupId() != GROUP_TRACK_INFO) || (this.playlist == null)) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item = this.playlist.itemAt(menuItem.getItemId());

        if (item != null) {
            this.pendingItem = item;
            this.showDialog(3);
        }

        return true;
    }

    /**
     * Dialog 2 shows the track info; closing it either way clears showingTrackInfo. Dialog 3 waits
     * for the request, and cancelling it stops the request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SectionActivity.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SectionActivity.this.showingTrackInfo = false;
                        }
                    }).create();
        }

        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (SectionActivity.this.currentTask != null) {
                        SectionActivity.this.currentTask.cancel(true);
                    }

                    SectionActivity.this.resetTrackInfoState();
                    SectionActivity.this.removeDialog(3);
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if ((id == 2) && this.showingTrackInfo && (this.trackInfoView != null)) {
            fillTrackInfo(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                    this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription, this.trackInfoScrollY);
        } else if (id == 3) {
            this.requestTrackInfo();
        }
    }

    /**
     * Fills the audio_track_info view. An untitled track gets track_has_no_title; an empty section
     * hides its heading, line and text. The scroll is posted so it runs after the new text is laid
     * out.
     */
    private static void fillTrackInfo(final View view, String title, String artist, String album, String year,
            String shoutcast, String description, final int scrollY) {
        ((TextView) view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(title)
                ? view.getContext().getString(R.string.track_has_no_title) : title);

        int[] ids = { R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
                R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
                R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line,
                R.id.description_text };
        String[] values = { artist, album, year, shoutcast, description };

        for (int i = 0; i < values.length; i++) {
            int visibility = TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE;
            view.findViewById(ids[3 * i]).setVisibility(visibility);
            view.findViewById(ids[3 * i + 1]).setVisibility(visibility);
            TextView text = (TextView) view.findViewById(ids[3 * i + 2]);
            text.setText(values[i]);
            text.setVisibility(visibility);
        }

        view.post(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Starts the request for pendingItem while dialog 3 is up. A live stream's status page goes to
     * streamListener and a file's tags to tagsListener. A track with nothing to read shows its own
     * title and description (itemInfo); a network track without a network fails with a toast
     * (noNetwork).
     */
    private void requestTrackInfo() {
        final AudioItem item = this.pendingItem;

        if (item == null) {
            // Restored without a request: the wait ends on the next turn of the main loop.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SectionActivity.this.removeDialog(3);
                }
            });
        } else if (TextUtils.isEmpty(item.uri)) {
            this.handler.post(this.itemInfo(item));
        } else if (!item.isLocal() && !NetworkChecker.isAvailable()) {
            this.resetTrackInfoState();
            this.handler.post(this.noNetwork());
        } else if (item.source.isLive()) {
            this.currentTask = TrackMetadataFetcher.fetchStream(item.uri, this.streamListener(item));
        } else if (!item.isLocal()) {
            this.currentTask = TrackMetadataFetcher.fetchTags(item.uri, this.tagsListener(item));
        } else {
            String folder = (this.playlist != null) ? this.playlist.folder : null;

            try {
                this.currentTask = TrackMetadataFetcher.fetchTags(this.getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri), this.tagsListener(item));
            } catch (IOException e) {
                // Missing, or stored compressed so openFd can't give a descriptor.
                this.handler.post(this.itemInfo(item));
            }
        }
    }

    /**
     * A stream's status for item (TrackMetadata.empty() when there is none), shown in dialog 2: the
     * song under the track title and the listener numbers in the stream section. Runs on the main
     * thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.resetTrackInfoState();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                SectionActivity.this.removeDialog(3);
                SectionActivity.this.trackInfoTitle = streamTitle(item, metadata);
                SectionActivity.this.trackInfoShoutcast = streamText(SectionActivity.this, metadata);
                SectionActivity.this.trackInfoArtist = "";
                SectionActivity.this.trackInfoAlbum = "";
                SectionActivity.this.trackInfoYear = "";
                SectionActivity.this.trackInfoDescription = item.description;
                SectionActivity.this.refreshTrackInfoView();
                SectionActivity.this.showingTrackInfo = true;
                SectionActivity.this.updateTrackInfoDisplay();
                SectionActivity.this.showDialog(2);
            }
        });
    }

    /** The track's title, with the stream's current song below it when there is one. */
    private static String streamTitle(AudioItem item, TrackMetadata metadata) {
        if ((metadata == null) || (metadata == TrackMetadata.empty()) || (metadata.getDescription().length() == 0)) {
            return item.title;
        }

        String endl = System.getProperty("line.separator");
        return item.title + endl + endl + metadata.getDescription();
    }

    /** The stream section's lines; "" for no status. */
    private static String streamText(Context context, TrackMetadata metadata) {
        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            return "";
        }

        String endl = System.getProperty("line.separator");
        return context.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + endl + context.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)
                + endl + context.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + endl + context.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + endl + context.getString(R.string.metadata_bitrate, metadata.bitrate);
    }

    /**
     * Ends the wait for track info: the request has answered (or was dropped), so there is nothing
     * left to cancel.
     */
    void resetTrackInfoState() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /** New track-info text starts at the top of dialog 2. */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /** Discards dialog 2, so the next showDialog(2) builds it afresh from the trackInfo fields. */
    void updateTrackInfoDisplay() {
        this.removeDialog(2);
    }

    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }

        this.playlist = newPlaylist;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.rowLayoutId));
        } else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    /** Builds an empty placeholder for the manager to expand. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = this.playlistPath;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = this.getClass().getName();
        this.expandPlaylist(builder.build());
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
    }
}
