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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

/**
 * Section 467557, built like Audio467493: tracks from Audio467557_PlaylistManager (loaded when at
 * most a day old, else expanded; refreshed from the menu, saved on stop), a tap plays through
 * AudioService, and "Track info" runs through Audio467557$16..$19 with dialogs 3 and 2. The
 * manager keeps its action names private, so they are built here from its prefix.
 */
public class Audio467557 extends AndromoActivity implements PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    private static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio467557_playlist.json";
    private static final String PLAYLIST_PATH = "Audio467557/playlist_895526_702461_467557";
    private static final int GROUP_TRACK_INFO = 6;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The last error page a stream's status request returned; kept by Audio467557$16. */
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

    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshItem;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioService bound = (AudioService) ((ServiceBinder<?>) service).serviceReference.get();
            Audio467557.this.audioService = bound;

            // The service's copy of this playlist knows the playing track.
            if ((bound != null) && (Audio467557.this.playlist != null) && Audio467557.this.playlist.isSamePlaylist(bound.getPlaylist()))
            {
                Audio467557.this.showPlaylist(bound.getPlaylist());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Audio467557.this.audioService = null;
        }
    };

    /**
     * The manager's results, and the player's state changes for the rows' playing marker.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String prefix = Audio467557_PlaylistManager.getActionPrefix();

            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                Audio467557.this.showPlaylist(Audio467557_PlaylistManager.getPlaylist());
                Audio467557.this.hideRefreshAction();
            }
            else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                Audio467557.this.expandPlaylist();
            }
            else if ((prefix + "broadcast.ERROR").equals(action))
            {
                Audio467557.this.hideRefreshAction();
            }
            else if (Audio467557.this.recyclerView.getAdapter() != null)
            {
                Audio467557.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio467557_activity_title);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null)
        {
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String[] info = savedInstanceState.getStringArray("TrackInfo");

            if (info != null)
            {
                this.trackInfoTitle = info[0];
                this.trackInfoArtist = info[1];
                this.trackInfoAlbum = info[2];
                this.trackInfoYear = info[3];
                this.trackInfoShoutcast = info[4];
                this.trackInfoDescription = info[5];
            }
        }

        String prefix = Audio467557_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addAction(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager.registerReceiver(this.receiver, filter);

        // 86400000 ms is 24 hours. An older or missing playlist comes back as PLAYLIST_NOT_LOADED
        // and is expanded.
        Intent load = Audio467557_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        this.startService(load);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!this.serviceBound)
        {
            Intent start = new Intent(P + "audio.action.START", null, this, AudioService.class);
            this.serviceBound = this.bindService(start, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The playlist goes to the manager before the SAVE intent; no save overlaps a running save or
     * expand.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((this.playlist != null) && !Audio467557_PlaylistManager.isSavingOrExpanding(this))
        {
            Audio467557_PlaylistManager.setPlaylist(this.playlist);
            this.startService(new Intent(Audio467557_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                    Audio467557_PlaylistManager.class).putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }

        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.audioService = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        if (this.currentTask != null)
        {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.broadcastManager.unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            outState.putInt("TrackInfoScrollY", this.trackInfoView.getScrollY());
        }

        outState.putStringArray("TrackInfo", new String[] { this.trackInfoTitle, this.trackInfoArtist,
                this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.section_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    /**
     * The refresh item shows its spinner by itself (collapseActionView) until the manager reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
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
    public final void onItemSelected(int position)
    {
        if ((this.playlist == null) || (this.playlist.itemAt(position) == null) || (this.audioService == null))
        {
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
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        for (int group = 11; group <= 19; group++)
        {
            menu.removeGroup(group);
        }

        AudioItem item = (this.playlist != null) ? this.playlist.itemAt(position) : null;

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        if ((menuItem.getGroupId() != GROUP_TRACK_INFO) || (this.playlist == null))
        {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item = this.playlist.itemAt(menuItem.getItemId());

        if (item != null)
        {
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
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Audio467557.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio467557.this.showingTrackInfo = false;
                        }
                    }).create();
        }

        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (Audio467557.this.currentTask != null)
                    {
                        Audio467557.this.currentTask.cancel(true);
                    }

                    Audio467557.this.resetTrackInfoState();
                    Audio467557.this.removeDialog(3);
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ((id == 2) && this.showingTrackInfo && (this.trackInfoView != null))
        {
            Audio467493.fillTrackInfo(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                    this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription, this.trackInfoScrollY);
        }
        else if (id == 3)
        {
            this.requestTrackInfo();
        }
    }

    /**
     * Starts the request for pendingItem while dialog 3 is up. A live stream's status page goes to
     * Audio467557$16 and a file's tags to $17. A track with nothing to read shows its own title and
     * description ($18); a network track without a network fails with a toast ($19).
     */
    private void requestTrackInfo()
    {
        final AudioItem item = this.pendingItem;

        if (item == null)
        {
            // Restored without a request: the wait ends on the next turn of the main loop.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio467557.this.removeDialog(3);
                }
            });
        }
        else if (TextUtils.isEmpty(item.uri))
        {
            this.handler.post(new Audio467557$18(this, item));
        }
        else if (!item.isLocal() && !NetworkChecker.isAvailable())
        {
            this.resetTrackInfoState();
            this.handler.post(new Audio467557$19(this));
        }
        else if (item.source.isLive())
        {
            this.currentTask = TrackMetadataFetcher.fetchStream(item.uri, new Audio467557$16(this, item));
        }
        else if (!item.isLocal())
        {
            this.currentTask = TrackMetadataFetcher.fetchTags(item.uri, new Audio467557$17(this, item));
        }
        else
        {
            String folder = (this.playlist != null) ? this.playlist.folder : null;

            try
            {
                this.currentTask = TrackMetadataFetcher.fetchTags(this.getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri), new Audio467557$17(this, item));
            }
            catch (IOException e)
            {
                // Missing, or stored compressed so openFd can't give a descriptor.
                this.handler.post(new Audio467557$18(this, item));
            }
        }
    }

    /**
     * A stream's status for item (TrackMetadata.empty() when there is none), shown in dialog 2 as
     * Audio467493 shows it. Runs on the main thread through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        this.resetTrackInfoState();
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Audio467557.this.removeDialog(3);
                Audio467557.this.trackInfoTitle = Audio467493.streamTitle(item, metadata);
                Audio467557.this.trackInfoShoutcast = Audio467493.streamText(Audio467557.this, metadata);
                Audio467557.this.trackInfoArtist = "";
                Audio467557.this.trackInfoAlbum = "";
                Audio467557.this.trackInfoYear = "";
                Audio467557.this.trackInfoDescription = item.description;
                Audio467557.this.refreshTrackInfoView();
                Audio467557.this.showingTrackInfo = true;
                Audio467557.this.updateTrackInfoDisplay();
                Audio467557.this.showDialog(2);
            }
        });
    }

    /**
     * Ends the wait for track info: the request has answered (or was dropped), so there is nothing
     * left to cancel.
     */
    private void resetTrackInfoState()
    {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /** New track-info text starts at the top of dialog 2. */
    private void refreshTrackInfoView()
    {
        this.trackInfoScrollY = 0;
    }

    /** Discards dialog 2, so the next showDialog(2) builds it afresh from the trackInfo fields. */
    private void updateTrackInfoDisplay()
    {
        this.removeDialog(2);
    }

    private void showPlaylist(Playlist newPlaylist)
    {
        if (newPlaylist == null)
        {
            return;
        }

        this.playlist = newPlaylist;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio467557));
        }
        else
        {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    /**
     * Builds an empty placeholder for the manager, which fills it from the resource arrays and saves
     * the result.
     */
    private void expandPlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = this.getClass().getName();
        Audio467557_PlaylistManager.setPlaylist(builder.build());

        this.startService(new Intent(Audio467557_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio467557_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio467557_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio467557_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio467557_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio467557_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
        {
            this.refreshItem.collapseActionView();
        }
    }
}
