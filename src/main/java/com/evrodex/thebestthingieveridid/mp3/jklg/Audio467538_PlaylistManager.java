/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, so readStatus and the is…
 * helpers can check progress from any ContextWrapper. A loaded or expanded playlist goes into the
 * static currentPlaylist, and later EXPAND and SAVE intents read it from there. EXPAND and SAVE
 * therefore need an earlier LOAD or setCurrentPlaylist. CANCEL intents are seen in onStartCommand
 * on the main thread and flag the running Loader or Expander.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467538_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action is built from this prefix, which getActionPrefix exposes
     * so receivers can match them.
     */
    private static final String ACTIONS_BASE = "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.";
    private static final String ACTION_LOAD = Audio467538_PlaylistManager.ACTIONS_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = Audio467538_PlaylistManager.ACTIONS_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = Audio467538_PlaylistManager.ACTIONS_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = Audio467538_PlaylistManager.ACTIONS_BASE + "action.CANCEL";
    private static final String BROADCAST_ACTIONS_BASE = Audio467538_PlaylistManager.ACTIONS_BASE + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = Audio467538_PlaylistManager.BROADCAST_ACTIONS_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = Audio467538_PlaylistManager.BROADCAST_ACTIONS_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio467538_PlaylistManager.BROADCAST_ACTIONS_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio467538_PlaylistManager.BROADCAST_ACTIONS_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = Audio467538_PlaylistManager.BROADCAST_ACTIONS_BASE + "ERROR";
    /**
     * Extra keys use a different prefix from actions, one without the Audio467538 segment. Senders
     * must use these constants rather than rebuild keys from getActionPrefix.
     */
    private static final String EXTRA_BASE = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = Audio467538_PlaylistManager.EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = Audio467538_PlaylistManager.EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audio467538_PlaylistManager.EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio467538_PlaylistManager.EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = Audio467538_PlaylistManager.EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = Audio467538_PlaylistManager.EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audio467538_PlaylistManager.EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio467538_PlaylistManager.EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audio467538_PlaylistManager.EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * The file name is ACTIONS_BASE without its final dot. The string ends in "PlaylistManager.",
     * so lastIndexOf finds that trailing dot and substring keeps everything before it.
     */
    private static final String STATUS_PREFS = Audio467538_PlaylistManager.ACTIONS_BASE.substring(0, Audio467538_PlaylistManager.ACTIONS_BASE.lastIndexOf("."));
    private static final String STATUS_PREF_STATUS = "STATUS";
    /**
     * This is static so it outlives each service instance. An IntentService stops itself once its
     * queue is empty, yet EXPAND and SAVE must still find the playlist left by an earlier LOAD.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread, while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class. For the rest of this instance, each
     * LOAD with a filename reports CANCELLED_LOADING, and each EXPAND with a current playlist
     * reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio467538_PlaylistManager() {
        super("Audio467538_PlaylistManager");
        // Starts as UNKNOWN in memory only. The stored preference keeps what an earlier instance
        // wrote until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness test, which only applies when
     * maxAgeMillis is above zero.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio467538_PlaylistManager.ACTION_LOAD, null, context, Audio467538_PlaylistManager.class);
        intent.putExtra(Audio467538_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio467538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
     * or failed after prepare. A failure sets ERROR_LOADING; after a cancel status stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null)
        {
            try
            {
                // The clock is read before prepare, so age is measured from when the request
                // began. A file timestamp later than this moment gives a negative age, which
                // counts as stale.
                long currentTime = System.currentTimeMillis();
                this.loader.prepare(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed())
                {
                    long age = currentTime - this.loader.timestamp;
                    // Example: with a max age of one day (86,400,000 ms), a file 90,000,000 ms old
                    // is STALE and returns null without calling load. A max age of 0 or less
                    // disables the test.
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // load runs only after prepare succeeded and the age test passed. FRESH is
                    // stored before AudioService is notified.
                    playlist = this.loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // notify running services of the loaded playlist
                    AudioService.notifyPlaylistLoaded(playlist);
                }
                else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by any instance, or UNKNOWN when none is stored. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Audio467538_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio467538_PlaylistManager.STATUS_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio467538_PlaylistManager.STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return Audio467538_PlaylistManager.ACTIONS_BASE;
    }

    /**
     * Sets the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio467538_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Branches on the action and stores an in-progress status before any work. CANCEL and unknown
     * actions do nothing here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio467538_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename still
                // moves from LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio467538_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the default max age is one day.
                final long maxAgeMillis = intent.getLongExtra(Audio467538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and never stored. The flag, a cancelled loader and a
                    // cancelled expander all count, including an expander left by an earlier
                    // EXPAND in this instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio467538_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on success, so a failed load leaves
                            // the previous playlist for later EXPAND or SAVE intents.
                            Audio467538_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio467538_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename ends as ERROR_LOADING. When the filename is null,
                    // broadcastError leaves out the filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audio467538_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist comes from the static field, not from the intent.
                final Playlist unexpandedPlaylist = Audio467538_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    final String unexpandedPlaylistId = unexpandedPlaylist.playlistId;
                    // A missing resource-id extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0. All four extras must therefore be set.
                    final int fileResId = intent.getIntExtra(Audio467538_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio467538_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio467538_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio467538_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio467538_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio467538_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips expansion entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylist.playlistId);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new Expander is made for each request and kept in the field, so
                            // onStartCommand and onDestroy can cancel it while expand is running.
                            this.expander = new Playlist.Expander(unexpandedPlaylist.playlistId, unexpandedPlaylist.playlistName);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander keeps the source playlist's resource ids, while the
                                // arrays it expands come from the ids in the intent.
                                this.expander.fileResId = unexpandedPlaylist.fileResId;
                                this.expander.titleResId = unexpandedPlaylist.titleResId;
                                this.expander.descriptionResId = unexpandedPlaylist.descriptionResId;
                                this.expander.trackTypeResId = unexpandedPlaylist.trackTypeResId;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored, services are notified and the broadcast is sent
                        // before any save. With saveAfterExpanding set, the status then ends as
                        // SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // notify running services
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio467538_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the unexpanded one, so a later SAVE
                            // writes the expanded version.
                            Audio467538_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save the playlist if necessary
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio467538_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or filename makes
                // savePlaylist report ERROR_SAVING.
                this.savePlaylist(Audio467538_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio467538_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio467538_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // while earlier work is still inside onHandleIntent. The intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && Audio467538_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its cancelMode, and the expander through its
                // cancel method.
                this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop. onDestroy then cancels a loader or expander that is still
            // running or pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, because savePlaylist writes through a
        // loader too. That keeps a save in progress from being cut off.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Saving wraps the playlist in a Loader stored in the field, where onDestroy's SAVING check
     * leaves it alone. A null playlist, a null or empty filename, or an IOException all reach the
     * ERROR_SAVING path below.
     */
    private void savePlaylist(final Playlist unsavedPlaylist, final String filename) {
        if (unsavedPlaylist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(unsavedPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio467538_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                // This return is the only way to skip the error path at the end of the method.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The error broadcast carries the current status name, so receivers can tell which step
     * failed. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio467538_PlaylistManager.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio467538_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the memory field and the preference in step. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio467538_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio467538_PlaylistManager.STATUS_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio467538_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored preference rather than a live instance, so they reflect the
     * last status committed by any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
