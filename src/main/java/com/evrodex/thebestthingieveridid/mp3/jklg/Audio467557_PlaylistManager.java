/*
 * Runs playlist work on a background queue: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, saves it to a file, and cancels work in
 * progress. Callers send intents named by the action constants, and onHandleIntent handles them
 * one at a time on the IntentService worker thread. onStartCommand sees cancel requests on the
 * main thread before they are queued. Each step records a PlaylistStatus in a field and in private
 * shared preferences, so other components can poll it through the static helpers. Results go out
 * as local broadcasts, and the loaded or expanded playlist is kept in a static field.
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

public class Audio467557_PlaylistManager extends IntentService
    {
    private static final String ACTION_PREFIX = "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467557.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467557.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Default used when a load intent carries no max-age extra. A value of 0 or less turns the age
     * check in loadPlaylist off.
     */
    private static final long MAX_AGE_MILLISECS_PLAYLIST_CACHE = DateUtils.DAY_IN_MILLIS;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader, expander, status and cancelled fields are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with setPlaylist, getPlaylist and
     * the rest of the process.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
        {
        return Audio467557_PlaylistManager.ACTION_PREFIX;
        }

    public Audio467557_PlaylistManager()
        {
        super("Audio467557_PlaylistManager");
        }

    /**
     * Passes a max age of 0, so the loaded file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
        {
        Intent intent = new Intent(Audio467557_PlaylistManager.ACTION_LOAD, null, context, Audio467557_PlaylistManager.class);
        intent.putExtra(Audio467557_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio467557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        }

    /**
     * Reads the value setStatus persisted and falls back to UNKNOWN when nothing is stored. The
     * stored string must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
        }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is
     * young enough. Otherwise it returns null and the status says why. For example, with a one-day
     * limit (86,400,000 ms) and a timestamp 2 hours before startTime, the age is 7,200,000 ms, so
     * the playlist loads as FRESH. A timestamp later than startTime gives a negative age and
     * STALE, unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
        {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null)
            {
            long startTime, ageMillisec;
            try
                {
                // Taken before prepare, so the age is measured from the moment loading began.
                startTime = System.currentTimeMillis();
                this.loader.prepare(this, filename);
                // A cancelled open returns null and leaves the status as LOADING; a failed one
                // sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) // If not cancelled or error, proceed..
                    {
                    // Uses the loader's timestamp as it stands after prepare.
                    ageMillisec = startTime - this.loader.timestamp;
                    if ((maxAgeMillisec <= 0) || ((ageMillisec >= 0) && (ageMillisec <= maxAgeMillisec)))
                        {
                        playlist = this.loader.load(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent checks for
                        // cancellation and stores currentPlaylist.
                        AudioService.notifyPlaylistLoaded(playlist);
                        }
                    else this.setStatus(PlaylistStatus.STALE);
                    }
                else if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            catch (FileNotFoundException e)
                {
                // This handler comes before the IOException one because FileNotFoundException is
                // its subclass. Otherwise a missing file would be recorded as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
        }

    static void setPlaylist(Playlist playlist)
        {
        currentPlaylist = playlist;
        }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and the loader is left untouched.
     */
    private void savePlaylist(Playlist playlist, String filename)
        {
        Intent intent;
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
            {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
            }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a cancel request now targets this save loader. onDestroy leaves
        // it alone while the status is SAVING.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader == null) return;

        try
            {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            // The saved broadcast goes out only after save returns without an IOException.
            intent = new Intent();
            intent.setAction(Audio467557_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);

            }
        catch (IOException e)
            {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            }
        }

    /**
     * The field is set first, so a broadcastError that follows reads the new value. commit writes
     * synchronously, so getStatus in another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
        {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
        }

    /**
     * The status extra comes from the field, so callers set the status before calling this. A null
     * filename or id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent intent = new Intent();
        intent.setAction(Audio467557_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
        }

    static Playlist getPlaylist()
        {
        return currentPlaylist;
        }

    /**
     * This helper and the two below read the persisted status, so they work without access to a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
        {
        return (Audio467557_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = Audio467557_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = Audio467557_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before the
        // first intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        }

    @Override
    public void onDestroy()
        {
        // While SAVING, the loader is not cancelled, so a save in progress is not interrupted by
        // destroy. The loader and expander are only cancelled when they are running or pending.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        Intent broadcastIntent;
        String action = null, filename = null, playlistId = null;
        Playlist playlist = null;
        Resources resources;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfterExpand;
        if (intent == null) return;
        action = intent.getAction();
        if (Audio467557_PlaylistManager.ACTION_LOAD.equals(action))
            {
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(Audio467557_PlaylistManager.EXTRA_FILENAME);
            // If the intent has no max-age extra, the one-day default applies.
            long maxAgeMillisec = intent.getLongExtra(Audio467557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio467557_PlaylistManager.MAX_AGE_MILLISECS_PLAYLIST_CACHE);
            if ((filename == null) || ("".equals(filename)))
                {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
                }

            playlist = this.loadPlaylist(filename, maxAgeMillisec);

// Unless cancelled, broadcast whether the playlist was loaded, else broadcast an error
            if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled()))
                {
                if (playlist != null)
                    {
                    if (playlist != null)
                        {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio467557_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only by a successful, uncancelled load.
                        Audio467557_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                        }
                    return;
                    }
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio467557_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
                }
            else
                {
                // Cancellation overrides any status loadPlaylist set, including FRESH, and is
                // reported through the error broadcast.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
                }
            }
        else if (Audio467557_PlaylistManager.ACTION_EXPAND.equals(action))
            {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared playlist, so a load or setPlaylist must come first.
            playlist = getPlaylist();
            if (playlist == null)
                {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
                }
            playlistId = playlist.playlistId;
            // Each resource id defaults to 0, which is never a valid resource id, so
            // getStringArray below would throw Resources.NotFoundException. Callers must supply
            // all four ids.
            filesResId = intent.getIntExtra(Audio467557_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(Audio467557_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(Audio467557_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(Audio467557_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(Audio467557_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename keeps the flag, and savePlaylist
            // then rejects the null name with ERROR_SAVING.
            saveAfterExpand = (("".equals(filename))?false:(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

        // If not cancelled, and a playlist to expand exists, and context resources exist, create a Playlist.Expander instance..
            if (this.cancelled)
                {
                // A cancel that arrives before the expansion starts skips the resource reads
                // entirely.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.playlistId);
                playlist = null;
                return;
                }
            else if (playlist != null)
                {
                resources = this.getResources();
                if (resources != null)
                    {
                    this.expander = new Playlist.Expander(playlist.playlistId, playlist.playlistName);
                    if (this.expander != null)
                        {
                        // The four arrays are passed to expand in the same order: files, titles,
                        // descriptions, track types.
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
// Add the expander properties (not part of the Extra intent), then add the expansion, then expand to a new Playlist instance..
                        this.expander.fileResId = playlist.fileResId;
                        this.expander.titleResId = playlist.titleResId;
                        this.expander.descriptionResId = playlist.descriptionResId;
                        this.expander.trackTypeResId = playlist.trackTypeResId;
                        // Expansion builds a new Playlist instance. The fields copied above carry
                        // over the resource ids recorded on the source playlist.
                        playlist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    else playlist = null;
                    }
                else playlist = null; // No resources!
                }
            else playlist = null; // No playlist to expand!
            // The expander's cancel flag is checked before the result, so a cancelled expansion
            // reports CANCELLED_EXPANDING even if build returned a playlist.
            if ((this.expander != null) && (this.expander.isCancelled()))
                {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                }
            else if (playlist != null)
                {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the shared playlist is replaced and before the
                // broadcast goes out.
                AudioService.notifyPlaylistExpanded(playlist);
                if (playlist != null)
                    {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio467557_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio467557_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Saving runs after the expanded broadcast, so listeners see EXPANDED first,
                    // then SAVED or an error.
                    if (saveAfterExpand) // Save the playlist if the expansion and caller flag was successful..
                        {
                        this.savePlaylist(playlist, filename);
                        }
                    }
                }
            else
                {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                }
            }
        else if (Audio467557_PlaylistManager.ACTION_SAVE.equals(action))
            {
            // savePlaylist sets SAVING again or ERROR_SAVING. With no shared playlist, the save
            // fails with ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(Audio467557_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(getPlaylist(), filename);
            }
        else if (Audio467557_PlaylistManager.ACTION_CANCEL.equals(action))
            {
            // Cancellation is handled in onStartCommand
            }
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // IntentService calls onStartCommand on the main thread, before the intent is queued.
        // Because of this, a cancel reaches the loader, expander and cancelled flag while the
        // worker thread is still busy with an earlier intent.
        if ((intent != null) && (Audio467557_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())))
            {
// Flag cancellation
            this.cancelled = true;
// May as well request cancellation
            if (this.loader != null) this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
            if (this.expander != null) this.expander.cancel();
// Stop immediately
            this.stopSelf();
            }
        // Every intent, including a cancel, is still handed to IntentService to queue. A queued
        // cancel does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
        }

    }
