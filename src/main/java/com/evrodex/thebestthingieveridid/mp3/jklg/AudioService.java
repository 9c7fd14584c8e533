/*
 * Plays one track at a time from the playlist it holds, using a single MediaPlayer. onStartCommand
 * dispatches the action intents. play either resumes the loaded track or calls open, which picks
 * the asset, the cached file or the URL and prepares it asynchronously. onPrepared starts
 * playback, onCompletion moves through the playlist, and errors go through fail. Every state
 * change passes through setState, which mirrors the state into the playlist, broadcasts it, runs
 * the once-a-second position broadcast and rebuilds the notification. A PLAY naming a playlist the
 * service does not hold waits for that playlist's manager to hand it over through handOver before
 * playing.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a Playlist with MediaPlayer. Activities bind to it (ServiceBinder), hand it their playlist
 * and send it the action intents below. It reports back with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState broadcasts these constant names through name(), so renaming a constant changes the
     * value that receivers see.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Every action, extra and broadcast name starts with this prefix, so senders and receivers
     * must use the same string.
     */
    private static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    /**
     * When this extra is missing, handlePlay reads -1, and play then falls back to the playlist's
     * current track.
     */
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    /**
     * isPlaylist compares this id with both the playlist's ownerClass and its playlistId.
     */
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    /**
     * The manager's broadcasts are matched as this prefix plus "broadcast.PLAYLIST_LOADED",
     * "broadcast.PLAYLIST_NOT_LOADED" or "broadcast.ERROR". For example, the prefix "x." gives
     * "x.broadcast.ERROR".
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    /**
     * A PendingIntent that handlePlay sends to make the manager load the named playlist.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate on Android O and later, where notifications need a
     * channel.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance. The playlist managers hand loaded playlists to it from their worker
     * threads.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * Start offset in ms of the track being prepared; 0 = from the start. A seek before the track
     * is prepared is kept here.
     */
    int trackIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * This is true only after onPrepared has run for the current player, and releasePlayer clears
     * it. getPosition and getDuration return -1 while it is false.
     */
    private boolean prepared;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * This is set only in open, when no cached copy exists, and releasePlayer clears it.
     */
    private volatile boolean streaming;
    /**
     * play compares this item with the requested track to decide whether to resume or reopen.
     * takePlaylist uses it to find the playing track in a newer copy of the playlist. stop sets it
     * to null.
     */
    private AudioItem currentItem;
    private String title;

    // A PLAY for a playlist the service does not hold waits here until its manager has loaded it.
    // setAutoStart(false) drops the wait.
    private boolean autoStart;
    private String pendingPlaylistId;
    private String pendingTitle;
    private int pendingTrackIndex;
    /**
     * takePlaylist sets this while a PLAY is waiting, and onManagerBroadcast uses it.
     * unregisterManagerReceiver clears it.
     */
    private Playlist loadedPlaylist;
    /**
     * A non-null receiver means a PLAY is waiting for a playlist manager.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * This stays null until the binding connects. Until then getCachedPath finds nothing, so
     * remote tracks are streamed.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Bound to the main looper, so the position broadcasts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used both as the notification id and as the request code of the content PendingIntent.
     */
    private final int notificationId = IdGenerator.next();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder that refers to an
            // AudioCacheService.
            AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AudioService.this.cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops rescheduling itself once the state leaves Playing. setState also
            // removes it and posts it again.
            if (AudioService.this.state == PlaybackState.Playing) {
                Intent intent = AudioService.this.newBroadcast("POSITION_CHANGED");
                // The position is in milliseconds, or -1 when the player is not prepared.
                intent.putExtra(P + "extra.SEEK_POSITION", AudioService.this.getPosition());
                AudioService.this.broadcastManager.sendBroadcast(intent);
                // The next update follows 1000 ms later.
                AudioService.this.handler.postDelayed(this, 1000);
            }
        }
    };

    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Called on a playlist manager's worker thread; the running service takes the playlist on
    // the main thread.
    private static void handOver(final Playlist loaded) {
        // A null playlist is ignored.
        if (loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // If no service is running when the post runs, the playlist is dropped.
                    AudioService service = runningService.get();

                    if (service != null) {
                        service.takePlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * A match on either field counts. For example, a playlist whose ownerClass equals the id
     * matches even when its playlistId differs.
     */
    private static boolean isPlaylist(Playlist p, String playlistId) {
        return (p != null) && (playlistId != null) && (playlistId.equals(p.ownerClass) || playlistId.equals(p.playlistId));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that handOver delivers playlists to this instance.
        runningService = new WeakReference<>(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }

        // The cache service tells which remote tracks are downloaded.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so nothing happens for it.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && (this.playlist != null)) {
            this.playlist.previous();
            play(this.playlist.currentIndex());
        } else if (ACTION_NEXT.equals(action) && (this.playlist != null)) {
            this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);
            play(this.playlist.currentIndex());
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // more start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the state is reset, so no late callback reaches a
        // destroyed service.
        releasePlayer();
        this.currentItem = null;
        this.state = PlaybackState.Stopped;
        stopForeground(true);
        this.notificationManager.cancel(this.notificationId);
        unregisterManagerReceiver();
        unbindService(this.cacheConnection);

        // The reference is cleared only if it still points here, so a newer instance that has
        // already registered itself is not wiped.
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }

        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The playlist replaced by a different one no longer shows a playing track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A reloaded copy of the same playlist keeps its state. Only a different playlist is
        // marked Stopped.
        if ((this.playlist != null) && (this.playlist != newPlaylist) && !this.playlist.isSamePlaylist(newPlaylist)) {
            this.playlist.state = PlaybackState.Stopped;
        }

        this.playlist = newPlaylist;

        if (newPlaylist != null) {
            // The new playlist takes on the service's current state.
            newPlaylist.state = this.state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public String getTitle() {
        return this.title;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from the network rather than the assets or the cache.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    public int getPosition() {
        // Returns -1 until the player is prepared.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (this.prepared) {
            this.player.seekTo(millis);
        } else if (this.player != null) {
            this.trackIndex = millis;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL and OFF are reported.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Does nothing when there is no playlist.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A PLAY from a finished download may name a playlist this service does not hold. The
     * playlist manager then loads it, and the track plays when the manager reports it loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // All three extras are required, and the named playlist must differ from the one held.
        // Otherwise the index is played in the current playlist.
        if ((playlistId != null) && (prefix != null) && (loadIntent != null) && !isPlaylist(this.playlist, playlistId)) {
            // Any earlier wait is dropped first, so only one manager receiver is registered at a
            // time.
            unregisterManagerReceiver();
            this.autoStart = true;
            this.pendingPlaylistId = playlistId;
            this.pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            this.pendingTrackIndex = index;
            // This clears a playlist left over from an earlier wait.
            this.loadedPlaylist = null;
            this.managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // Any of the three actions ends the wait, but only PLAYLIST_LOADED can start
                    // playback. NOT_LOADED and ERROR just give up.
                    AudioService.this.onManagerBroadcast(received.getAction().endsWith(".PLAYLIST_LOADED"));
                }
            };

            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // The manager's broadcasts are matched only if they carry the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.broadcastManager.registerReceiver(this.managerReceiver, filter);

            try {
                // The receiver is registered before the load is requested, so a quick reply is not
                // missed.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent was cancelled, the wait is dropped and nothing plays.
                unregisterManagerReceiver();
            }
        } else {
            play(index);
        }
    }

    private void onManagerBroadcast(boolean loaded) {
        // The playlist is read before unregisterManagerReceiver, because that method clears the
        // field.
        Playlist p = this.loadedPlaylist;
        unregisterManagerReceiver();

        // Playback needs takePlaylist to have stored the playlist before the LOADED broadcast
        // arrives. Otherwise p is null and the wait just ends.
        if (loaded && this.autoStart && (p != null)) {
            int index = this.pendingTrackIndex;
            AudioItem item = p.itemAt(index);

            // The playlist may have changed since the download began, so the track is looked
            // up by its title when the index now holds another one.
            if ((this.pendingTitle != null) && ((item == null) || !this.pendingTitle.equals(item.title))) {
                // The first track with a matching title wins. If none matches, the old index stays
                // and play falls back for an invalid one. For example, if the index is 3 and the
                // title is now at 1, track 1 plays.
                for (int i = 0; i < p.size(); i++) {
                    if (this.pendingTitle.equals(p.itemAt(i).title)) {
                        index = i;
                        break;
                    }
                }
            }

            // The playlist must be set before play, because play reads this.playlist.
            setPlaylist(p);
            play(index);
        }

        // Cleared in every case, so a later handOver is no longer kept as a waiting playlist.
        this.autoStart = false;
    }

    private void unregisterManagerReceiver() {
        if (this.managerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }

        this.loadedPlaylist = null;
    }

    /**
     * A loaded playlist is kept for a waiting PLAY. A newer copy of the playlist being played
     * replaces it, still pointing at the playing track. An empty one has no tracks to take.
     */
    private void takePlaylist(Playlist p) {
        // An empty playlist is ignored for both uses.
        if (p.size() == 0) {
            return;
        }

        // A waiting PLAY takes precedence over refreshing the current playlist.
        if ((this.managerReceiver != null) && this.autoStart && isPlaylist(p, this.pendingPlaylistId)) {
            this.loadedPlaylist = p;
        } else if ((this.playlist != null) && (this.playlist != p) && this.playlist.isSamePlaylist(p)) {
            if (this.currentItem != null) {
                // The track is looked up as the same item first and by uri second. If neither is
                // found, p keeps its own current index.
                int index = p.indexOfItem(this.currentItem);

                if (index == -1) {
                    index = p.indexOfUri(this.currentItem.uri);
                }

                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
            }

            setPlaylist(p);
        }
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not valid. PLAY on
     * the loaded track resumes it when paused and leaves it alone otherwise.
     */
    private void play(int index) {
        // Without a playlist, PLAY does nothing.
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(index)) {
            // For example, an index of -1 with a valid current index of 4 plays track 4. If the
            // current index is not valid either, track 0 plays.
            index = this.playlist.isValidIndex(this.playlist.currentIndex()) ? this.playlist.currentIndex() : 0;
        }

        AudioItem item = this.playlist.itemAt(index);

        // An empty playlist has no item at 0, so nothing happens.
        if (item == null) {
            return;
        }

        // The index is set even when the track is already loaded, so the playlist points at it.
        this.playlist.setCurrentIndex(index);

        // A same track that is playing or preparing is left as it is. A paused one resumes. If it
        // is not yet prepared, it goes back to Preparing so that onPrepared starts it.
        if ((this.player != null) && AudioItem.isSameTrack(item, this.currentItem)) {
            if (this.state == PlaybackState.Paused) {
                if (this.prepared) {
                    this.player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            open(item);
        }
    }

    /**
     * A local track is read from the assets, a downloaded one from its cache file, and any other
     * from its URL.
     */
    private void open(AudioItem item) {
        // Releasing first also clears prepared and streaming for the new track.
        releasePlayer();
        this.currentItem = item;
        this.title = item.title;
        this.player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Each callback compares its player with this.player, so late callbacks from released
        // players are ignored.
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);

        try {
            if (item.isLocal()) {
                String folder = this.playlist.folder;
                // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3". With no folder,
                // the uri alone is used.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);

                // The offset and length locate the asset inside the application package file.
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Both REMOTE and LIVE tracks come here. Only tracks with a cached file avoid the
                // network.
                String path = getCachedPath(item.uri);

                if (path != null) {
                    this.player.setDataSource(path);
                } else {
                    this.player.setDataSource(item.uri);
                    this.streaming = true;
                }
            }

            // The state becomes Preparing before prepareAsync, because onPrepared starts playback
            // only in that state.
            setState(PlaybackState.Preparing);
            this.broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));

            Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(P + "extra.NOW_PLAYING_TEXT", this.title);
            this.broadcastManager.sendBroadcast(intent);

            // Returns at once. Either onPrepared or onError follows later.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad path or a player in the wrong state ends here. fail stops
            // playback and reports the track.
            fail();
        }
    }

    private String getCachedPath(String uri) {
        if ((this.cacheService != null) && this.cacheService.isCached(uri)) {
            String path = this.cacheService.getPath(uri);

            // The cache record must point to an existing file. An empty path or a missing file
            // means the track is streamed instead.
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                return path;
            }
        }

        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == this.player) {
            this.prepared = true;

            // Applies a seek that was made before preparation, then resets the value to 0.
            if (this.trackIndex > 0) {
                mp.seekTo(this.trackIndex);
                this.trackIndex = 0;
            }

            // A pause while preparing keeps the prepared track paused.
            if (this.state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say. Playback stops when no track
     * follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }

        if (this.playlist != null) {
            int lastIndex = this.playlist.currentIndex();
            this.playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC);
            int index = this.playlist.currentIndex();

            // Playback goes on if the index is valid and either moved or repeat is on. With repeat
            // on, an unchanged index replays the same track.
            if (this.playlist.isValidIndex(index) && ((index != lastIndex) || (this.playlist.repeatMode != Playlist.RepeatMode.OFF))) {
                // open is called rather than play, so the track restarts even when it is the same
                // item.
                open(this.playlist.itemAt(index));
                return;
            }
        }

        // Also reached when there is no playlist.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            fail();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The error is sent after the Stopped state, so it stays as the shown title.
     */
    private void fail() {
        // The item is read before stop clears it. The name is the title, else the uri, else an
        // empty string when there is no item.
        AudioItem item = this.currentItem;
        String name = (item == null) ? "" : (TextUtils.isEmpty(item.title) ? item.uri : item.title);

        stop();

        Intent intent = newBroadcast("ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.audio_service_error, name));
        this.broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // In other states a pause is ignored.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            // While preparing, only the state changes. onPrepared then leaves the prepared track
            // paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        this.title = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service. The service stays alive while activities are still
        // bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        // Removing the updater here means no position broadcast reads a released player.
        this.handler.removeCallbacks(this.positionUpdater);

        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        this.prepared = false;
        this.streaming = false;
    }

    private Intent newBroadcast(String name) {
        // For example, the name "ERROR" gives the prefix plus "broadcast.ERROR".
        Intent intent = new Intent(P + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;

        if (this.playlist != null) {
            this.playlist.state = newState;
        }

        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        // The player type is always sent as the STREAM ordinal.
        intent.putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        this.broadcastManager.sendBroadcast(intent);

        // Removing and then reposting keeps a single updater chain. The first position broadcast
        // goes out at once.
        this.handler.removeCallbacks(this.positionUpdater);

        if (newState == PlaybackState.Playing) {
            this.handler.post(this.positionUpdater);
        }

        updateNotification();
    }

    /**
     * The service is in the foreground while preparing or playing. A paused track keeps a
     * notification that can be dismissed; stopping removes it.
     */
    private void updateNotification() {
        if (this.state == PlaybackState.Stopped) {
            stopForeground(true);
            // Cancelling the notification removes a paused notification that stopForeground alone
            // would leave.
            this.notificationManager.cancel(this.notificationId);
            return;
        }

        boolean paused = this.state == PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(TextUtils.isEmpty(this.title) ? getString(R.string.no_track) : this.title)
                .setContentIntent(getContentIntent())
                .setOngoing(!paused)
                .build();

        if (paused) {
            // The service leaves the foreground but keeps the notification, which is updated under
            // the same id.
            stopForeground(false);
            this.notificationManager.notify(this.notificationId, notification);
        } else {
            // Re-entering the foreground replaces any paused notification with the same id.
            startForeground(this.notificationId, notification);
        }
    }

    /**
     * Opens the playlist's own screen.
     */
    private PendingIntent getContentIntent() {
        // With no owner class, the notification has no tap action.
        if ((this.playlist == null) || (this.playlist.ownerClass == null)) {
            return null;
        }

        try {
            // ownerClass holds a class name that is loaded by reflection.
            Intent intent = new Intent(this, Class.forName(this.playlist.ownerClass));
            // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);

            // FLAG_IMMUTABLE exists from Android M onward, and Android S and later require a
            // mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
            return PendingIntent.getActivity(this, this.notificationId, intent, flags);
        } catch (ClassNotFoundException e) {
            // If the named class cannot be found, the notification gets no tap action.
            return null;
        }
    }
}
