/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * as a local broadcast. Every step moves a PlaylistStatus, which setStatus keeps in a field and
 * also persists to SharedPreferences. The persisted copy lets the static helpers such as
 * isLoadingOrExpanding read progress from any Context without this instance. The last loaded or
 * expanded playlist sits in a static field, and ACTION_EXPAND and ACTION_SAVE work on it, so a
 * load or setCurrentPlaylist must come first. ACTION_CANCEL is handled in onStartCommand on the
 * main thread, where it flags the loader or expander the worker thread is running.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467493_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names use this prefix, while the extra keys are separate literal
	 * strings; senders and receivers must match each exactly.
	 */
	public static String actionPrefix() {
		return "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493.PlaylistManager.";
	}

	public static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	public static final String EXTRA_FILENAME = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.STATUS";
	public static final String INTENT_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String INTENT_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String INTENT_PLAYLIST_ERROR = actionPrefix() + "broadcast.ERROR";
	public static final String INTENT_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * These extras carry resource ids of string arrays; a missing extra reads as 0.
	 */
	static final String EXTRA_EXPAND_FILES_RES_ID = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_EXPAND_TITLES_RES_ID = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_EXPAND_AND_SAVE = "com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so it outlives a destroyed service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent drives them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by ACTION_CANCEL and not reset in this class, so it stays true for the rest of this
	 * instance's intents.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy that broadcasts report; the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio467493_PlaylistManager()
	{
		super("Audio467493_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio467493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age. If this extra is missing, onHandleIntent uses
		// one day.
		intent.putExtra(EXTRA_MAX_AGE, 0l);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancel
	 * leaves the status unchanged for the caller; a failure sets ERROR_LOADING.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.Loader();
		if (this.loader != null) {
			try {
				long startTime = System.currentTimeMillis();

				// prepare fills loader.timestamp, which the age check below uses, and can mark the
				// loader cancelled or failed.
				this.loader.prepare(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age;
				if (!this.loader.isCancelled()) {
					// Age is measured from the start of this load. Started at 10000 with
					// timestamp 4000 gives 6000, which is accepted only if maxAge >= 6000. A
					// negative age counts as stale unless maxAge <= 0.
					age = startTime - this.loader.timestamp;
					if ((maxAge <= 0l) || ((age >= 0l) && (age <= maxAge)))
					{
						// The full load happens only after the age check passes.
						playlist = this.loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends INTENT_PLAYLIST_LOADED.
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences name must match the one setStatus writes to.
		SharedPreferences prefs = cw.getSharedPreferences("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored text is no longer a constant
			// name, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename )
	{
		// Nothing is written when there is no playlist or no usable filename; the caller gets
		// ERROR_SAVING and an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.Loader(playlist);
		if (this.loader == null) {
			return;
		}
		try
		{
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(INTENT_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

			this.broadcastManager.sendBroadcast(playlistSavedIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously so a
	 * readStatus call straight after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(INTENT_PLAYLIST_ERROR);
		playlistErrorIntent.addCategory("android.intent.category.DEFAULT");
		playlistErrorIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they work from any ContextWrapper such as an activity.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so destroying the service does not cancel a save
		// in progress.
		if ((this.status != PlaylistStatus.SAVING) && 
			(this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
			this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
		}

		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			boolean saveAfterExpanding;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; createLoadIntent sends 0, which accepts
				// any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = load(filename, maxAge);

				// Checked after load returns, so a cancel during the load replaces whatever status
				// load set with CANCELLED_LOADING.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(INTENT_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");

						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						this.broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist == null ? null : sourcePlaylist.playlistId;
				// getStringArray throws Resources.NotFoundException for id 0, so expand intents
				// must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; a null one keeps the extra's flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}
				else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_EXPAND_AND_SAVE, false);
				}

				// A cancel that arrived before expansion starts skips the expander entirely.
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);

					return; } else {
					Resources res;
					if ((sourcePlaylist == null) || ((res = getResources()) == null)) {
						expandedPlaylist = null; } else {
						String[] tracks;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						if ((this.expander = new Playlist.Expander(sourcePlaylist.playlistId, sourcePlaylist.playlistName)) != null) {
							tracks = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// The expander keeps the source playlist's resource ids, while the
							// arrays passed to expand come from the intent's ids.
							this.expander.fileResId = sourcePlaylist.fileResId;
							this.expander.titleResId = sourcePlaylist.titleResId;
							this.expander.descriptionResId = sourcePlaylist.descriptionResId;
							this.expander.trackTypeResId = sourcePlaylist.trackTypeResId;

							expandedPlaylist = this.expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					} }
				// A cancel during expansion wins over any result that was built.
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.notifyPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(INTENT_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");

						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes it.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						this.broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding)
					{
						// The save runs after the expanded broadcast and sends its own SAVED or
						// error broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success or switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
				return; }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread when the intent arrives, not after queued work,
		// so the cancel reaches a loader or expander the worker thread is running now.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
