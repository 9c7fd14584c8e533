/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action: a
 * load reads a file through Playlist.Loader and may reject it as stale, an expand builds a new
 * playlist from string-array resources with Playlist.Expander, and a save writes a playlist
 * through a Loader. The playlist from the last successful load or expand is kept in a static
 * field, which the static helpers and later expand or save jobs read. Progress is kept both in a
 * volatile field and in shared preferences through setStatus, so other components can poll it with
 * readStatus. Cancel requests are handled in onStartCommand on the calling thread, so they reach a
 * job that is already running.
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

public class Audio467553_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so senders and receivers
     * match only if both build names from it; the extras and the preferences name are written out
     * in full and do not use it.
     */
    public static String getActionPrefix()
    {
        return "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467553.PlaylistManager.";
    }

    /**
     * The four request actions are package-private, so intents for them are built in this package,
     * as createLoadIntent does; onHandleIntent handles all four, and onStartCommand also handles
     * cancel.
     */
    static final String ACTION_LOAD =
            Audio467553_PlaylistManager.getActionPrefix() + "action.LOAD";

    static final String ACTION_EXPAND =
            Audio467553_PlaylistManager.getActionPrefix() + "action.EXPAND";

    static final String ACTION_SAVE =
            Audio467553_PlaylistManager.getActionPrefix() + "action.SAVE";

    static final String ACTION_CANCEL =
            Audio467553_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them;
     * each one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            Audio467553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_LOADED =
            Audio467553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            Audio467553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            Audio467553_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for any failed or cancelled job; EXTRA_STATUS says which, and EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID is added only when it is non-null.
     */
    public static final String ACTION_ERROR = Audio467553_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long; 0 or less turns off the staleness check in loadPlaylist, and a missing extra
     * means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file that holds the last status under PKEY_STATUS; it outlives the service, so
     * readStatus still reports the last status after the service has stopped.
     */
    private static final String MY_PREFERENCES =
            "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467553.PlaylistManager";

    private static final String PKEY_STATUS = "STATUS";

    /**
     * Shared by every instance; expand and save jobs read it and end with an error status when it
     * is null.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the calling thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; onDestroy reads it to spare a save that is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever Loader was made last, the one that read a file or the one made to save, so a
     * cancel can reach either.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; a load intent without
     * this extra would use one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio467553_PlaylistManager.ACTION_LOAD, null,
                context, Audio467553_PlaylistManager.class);
        intent.putExtra(Audio467553_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio467553_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio467553_PlaylistManager()
    {
        super("Audio467553_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio467553_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can end with a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = Audio467553_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return Audio467553_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = Audio467553_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. The stored text is turned back with valueOf, so
     * it must be a PlaylistStatus name, as setStatus writes; any other text makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                cw.getSharedPreferences(Audio467553_PlaylistManager.MY_PREFERENCES, MODE_PRIVATE);

        if (sp != null && sp.contains(Audio467553_PlaylistManager.PKEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(Audio467553_PlaylistManager.PKEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist that the next expand or save job will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio467553_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is the save loader, so it is not marked cancelled; a save in
        // progress is left to finish. A running or pending expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isRunning() || loader.isPending()))
            {
                this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the calling thread while onHandleIntent may still be busy with an
     * earlier intent, so a cancel takes effect here at once. Unlike onDestroy, this marks the
     * loader cancelled even during a save. The cancel intent is still passed to super, and its
     * branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Audio467553_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio467553_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Set before any checks so that isLoadingOrExpanding is already true while the file is being
                // read.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio467553_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Audio467553_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast carries a filename only in the empty-string case.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // After this call the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING if the loader was cancelled.
                Playlist playlist = this.loadPlaylist(filename, maxAge);

                // Checked after the load rather than before it, so a cancel that arrives while the
                // file is read still discards the result; a non-null expander here is one left
                // from an earlier expand in this instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // The playlist becomes currentPlaylist before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees it; FRESH was already set in
                        // loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio467553_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio467553_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // No error broadcast is sent here; EXTRA_STATUS tells the receiver why, for
                    // example STALE for a file older than maxAge or NOT_FOUND for a file that does
                    // not exist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio467553_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (Audio467553_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // Stored first, so isLoadingOrExpanding and isSavingOrExpanding are both true from
                // the start of the expand.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio467553_PlaylistManager.currentPlaylist;

                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Taken now so the cancel and error broadcasts below can name the source playlist.
                String playlistId = playlist.playlistId;

                // Each of these ids is passed straight to getStringArray, so each must name a
                // string-array resource.
                int filesResId =
                        intent.getIntExtra(Audio467553_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(Audio467553_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(Audio467553_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                int trackTypesResId =
                    intent.getIntExtra(Audio467553_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename =
                        intent.getStringExtra(Audio467553_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename turns saving off. A missing (null) filename still sets
                // saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio467553_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist = null;

                // Only the flag is checked here; a cancel that arrives after the expander exists
                // is caught by the isCancelled check after expanding.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = this.getResources();
                    if (res != null)
                    {
                        // The new expander keeps the source playlist's id and name.
                        this.expander = new Playlist.Expander(playlist.playlistId, playlist.playlistName);
                        if (this.expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander takes the resource ids recorded on the source
                            // playlist.
                            expander.fileResId = playlist.fileResId;
                            expander.titleResId = playlist.titleResId;
                            expander.descriptionResId = playlist.descriptionResId;
                            expander.trackTypeResId = playlist.trackTypeResId;
                            // expand runs on the worker thread, and onStartCommand or onDestroy
                            // can cancel it meanwhile through this.expander.
                            expandedPlaylist =
                                    this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expand reports CANCELLED_EXPANDING whatever expand returned, and
                // currentPlaylist is not replaced.
                if (this.expander != null && this.expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // The status becomes EXPANDED and AudioService is told before currentPlaylist
                    // is replaced and the broadcast is sent.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio467553_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio467553_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.playlistId);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving then sets the status to SAVING and then SAVED or ERROR_SAVING, and
                    // sends its own broadcast after the expanded one.
                    if (saveAfterExpanding)
                    {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // expandedPlaylist is null here only when getResources or build returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (Audio467553_PlaylistManager.ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist, not one named by the intent; a null current playlist
                // ends in ERROR_SAVING.
                Playlist playlist = Audio467553_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audio467553_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if (Audio467553_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale, or on an I/O
     * error. The status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader == null)
        {
            return null;
        }

        try
        {
            long now = System.currentTimeMillis();

            // prepare runs first; its failed and cancelled states and the loader's timestamp are
            // checked before load is called.
            this.loader.prepare(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed())
            {
                // A cancelled loader that has not failed leaves the status at LOADING, and
                // onHandleIntent then reports the cancel.
                if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // now is taken before prepare. Example: a timestamp two days before now with a maxAge
            // of one day gives an age above maxAge, so the result is STALE; a timestamp later than
            // now gives a negative age, also STALE.
            long age = now - this.loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.load(this);

            // Set before onHandleIntent stores currentPlaylist and broadcasts, so receivers read
            // FRESH.
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it is caught first to give
            // NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // These checks run before a new loader is made, so on failure the loader from an earlier
        // job stays in this.loader.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set again because the expand path calls this method without going through ACTION_SAVE.
        this.setStatus(PlaylistStatus.SAVING);
        // The save loader replaces this.loader; with the status at SAVING, onDestroy leaves it
        // alone, but a cancel in onStartCommand still marks it.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader == null)
        {
            return;
        }

        try
        {
            this.loader.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Reached only when save returned without throwing.
        this.setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio467553_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio467553_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance, and the stored copy lets readStatus in other components
        // see the status. commit writes synchronously, so in every caller the value is stored
        // before the broadcast that follows.
        this.status = status;

        SharedPreferences sp =
                this.getSharedPreferences(Audio467553_PlaylistManager.MY_PREFERENCES, MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(Audio467553_PlaylistManager.PKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio467553_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the in-memory status, which is why every caller sets the status
        // before calling this.
        intent.putExtra(Audio467553_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(Audio467553_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Audio467553_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
