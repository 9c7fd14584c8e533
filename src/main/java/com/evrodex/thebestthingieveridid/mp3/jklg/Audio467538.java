/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to a bound
 * AudioService as action intents. State comes back as local broadcasts. AudioServiceReceiver
 * updates the seek bar, times, title and buttons. PlaylistManagerReceiver swaps in playlists
 * loaded or expanded by Audio467538_PlaylistManager and hands them to the service. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask reconciles its records with files on disk
 * after each connection. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so every service and receiver field is only meaningful between those
 * two calls.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays a list of audio tracks and controls their playback.
 */
public class Audio467538 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by all instances of this screen. isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it never runs while the activity is stopped. Each branch reads its values from
     * extras whose keys must match the sender's.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped here, so playback started elsewhere
            // never moves these controls. The check is also false while audioService or playlist
            // is still null, so early broadcasts before binding are ignored too.
            if (!Audio467538.this.isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as the name of a PlaybackState constant and is turned back into
            // the enum by valueOf. The sender must therefore put an exact constant name in the
            // STATE extra.
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.STATE");
                int playerType = intent.getIntExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button replaces play, the blink stops, and the seek bar and current time go
                    // back to zero until position updates arrive.
                    case Preparing: {
                        if (Audio467538.this.audioService != null) {
                            Audio467538.this.setTrackTitle(Audio467538.this.audioService.getTitle());
                        }

                        Audio467538.this.updatePlayControls(true);

                        Audio467538.this.stopBlinking();

                        if (Audio467538.this.seekBar != null) {
                            Audio467538.this.seekBar.setProgress(0);
                        }

                        Audio467538.this.setCurrentTime("0:00");
                        break;
                    }

                    // onStop clears seekBar, so it is looked up again before being reset. A stop
                    // broadcast that arrives after a restart can then still reach the bar.
                    case Stopped: {
                        if (Audio467538.this.seekBar == null) {
                            Audio467538.this.seekBar = (SeekBar) Audio467538.this.findViewById(R.id.seekbar);
                        }

                        if (Audio467538.this.seekBar != null) {
                            Audio467538.this.seekBar.setProgress(0);
                        }

                        Audio467538.this.setCurrentTime("0:00");
                        Audio467538.this.updatePlayControls(false);
                        Audio467538.this.stopBlinking();

                        // The title is blanked unless it already reads the no-track string. A
                        // stopped player therefore shows an empty title rather than the last track
                        // name, while the placeholder set by updateServiceState is kept.
                        if ((Audio467538.this.statusText != null) && (!Audio467538.this.statusText.equals(Audio467538.this.getString(R.string.no_track)))) {
                            Audio467538.this.setTrackTitle("");
                        }

                        break;
                    }

                    // updateServiceState reads the duration, position and title from the service
                    // and starts the once-a-second progressUpdater loop while the service plays.
                    case Playing: {
                        Audio467538.this.updateServiceState();
                        Audio467538.this.updatePlayControls(true);
                        Audio467538.this.stopBlinking();
                        break;
                    }

                    // While paused, the blinker toggles the current-time label on and off. Any
                    // later state change calls stopBlinking, which makes the label visible again.
                    case Paused: {
                        Audio467538.this.updatePlayControls(false);

                        if (Audio467538.this.blinker != null) {
                            Audio467538.this.blinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // After every state change the list is told its data changed, so each row is bound
                // again against the new playback state.
                RecyclerView.Adapter adapter = Audio467538.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used both as seek bar progress and as the formatted time.
                // It must therefore be in the same unit as the bar's maximum, which
                // updateServiceState takes from getDuration.
                if (Audio467538.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.SEEK_POSITION", 0);
                    Audio467538.this.seekBar.setProgress(seekPosition);
                    Audio467538.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. A non-empty text is replaced
                // by an empty title when the service is stopped and the title is not already the
                // placeholder, which matches the Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio467538.this.getString(R.string.no_track);
                } else {
                    if (Audio467538.this.audioService != null) {
                        if ((Audio467538.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio467538.this.statusText != null) && (!Audio467538.this.statusText.equals(Audio467538.this.getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                Audio467538.this.setTrackTitle(nowPlayingText);
            } else if (!"com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title. A missing message
                // leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Audio467538.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's result broadcasts. The loaded and expanded branches both take
     * the manager's current playlist, put the user's stored shuffle and repeat modes on it, pass
     * it to the service and rebind the list. When no saved playlist could be loaded, an expansion
     * from the resources is requested instead.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepSync = true;

                // keepSync is computed before this.playlist is replaced, so it compares the
                // service with the old playlist. It stays true when a service is bound and holds
                // either no playlist or the same one. It becomes false when no service is bound or
                // the service plays another playlist, and that other playback is then left alone.
                if ((Audio467538.this.audioService == null) || ((Audio467538.this.audioService.getPlaylist() != null) && (!Audio467538.this.audioService.getPlaylist().isSamePlaylist(Audio467538.this.playlist)))) {
                    keepSync = false;
                }

                // The modes are read from the mode preferences before the swap, because the loaded
                // playlist carries whatever modes it had when it was saved.
                Playlist.RepeatMode repeatMode = Audio467538.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio467538.this.getPlaylistMode();
                // The manager keeps one current playlist in a static slot. expandPlaylist and
                // savePlaylist also write that slot, so it holds whatever was set or produced
                // last.
                Playlist loadedPlaylist = Audio467538_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio467538.this.playlist = loadedPlaylist;
                    Audio467538.this.playlist.repeatMode = repeatMode;
                    Audio467538.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track when it plays the same
                    // playlist, then gives the service the loaded object.
                    Audio467538.this.syncServicePlaylist(Audio467538.this.playlist);

                    Audio467538.this.refreshAdapter();
                    Audio467538.this.updateShuffleIndicator(Audio467538.this.getPlaylistMode());
                    Audio467538.this.updateRepeatIndicator(Audio467538.this.getRepeatMode());

                    // The merged playlist, with its current modes, is written back right away
                    // through a SAVE request to the playlist manager.
                    Audio467538.this.savePlaylist();

                    // Only a service that held no playlist or the same playlist gets the new
                    // object here. Its trackIndex is reset to 0.
                    if (keepSync) {
                        Audio467538.this.audioService.setPlaylist(Audio467538.this.playlist);
                        Audio467538.this.audioService.trackIndex = 0;
                    }

                    Audio467538.this.updateServiceState();

                    // updateServiceState does not start the blinker. When the service is paused on
                    // this playlist, blinking is resumed here so the paused look survives the
                    // playlist swap.
                    if (Audio467538.this.audioService != null) {
                        if (Audio467538.this.isPlayingThisPlaylist() && (Audio467538.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (Audio467538.this.blinker != null) {
                                Audio467538.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is expanded from the resource
                // arrays. expandPlaylist also shows refresh progress while this runs.
                Audio467538.this.expandPlaylist();
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same merge as PLAYLIST_LOADED, without the save, since the expand
                // request asks the manager to save after expanding. The refresh progress is
                // stopped even when no playlist came back, so the spinner never stays on.
                boolean keepSync = true;

                if ((Audio467538.this.audioService == null) || ((Audio467538.this.audioService.getPlaylist() != null) && (!Audio467538.this.audioService.getPlaylist().isSamePlaylist(Audio467538.this.playlist)))) {
                    keepSync = false;
                }

                Playlist.RepeatMode repeatMode = Audio467538.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio467538.this.getPlaylistMode();
                Playlist loadedPlaylist = Audio467538_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio467538.this.playlist = loadedPlaylist;
                    Audio467538.this.playlist.repeatMode = repeatMode;
                    Audio467538.this.playlist.shuffleMode = shuffleMode;

                    Audio467538.this.syncServicePlaylist(Audio467538.this.playlist);

                    Audio467538.this.refreshAdapter();
                    Audio467538.this.updateShuffleIndicator(Audio467538.this.getPlaylistMode());
                    Audio467538.this.updateRepeatIndicator(Audio467538.this.getRepeatMode());

                    if (keepSync) {
                        Audio467538.this.audioService.setPlaylist(Audio467538.this.playlist);
                        Audio467538.this.audioService.trackIndex = 0;
                    }
                }

                Audio467538.this.hideRefreshAction();
            } else if (!"com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is the name of a PlaylistStatus constant. Only an expansion error
                // stops the refresh progress. Load and save errors leave the screen unchanged.
                String statusStr = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            Audio467538.this.hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Codes 1 to 3 are both permission request codes and pendingPermissionType values.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * This is the request code for the system write-settings screen. It is used only with
     * startActivityForResult and onActivityResult, and it sits apart from the 1 to 3 runtime
     * permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved across recreation
     * and cleared by the dialog's OK button and by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it while the dialog
     * shows, onPrepareDialog applies it again, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the rows of the track-info dialog. A null or empty value hides that row's
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up behind the progress dialog (id 3). It is set
     * from the context menu and cleared by showTrackInfo, by a cancel or by onDestroy. It is also
     * parcelled into the saved state, so a lookup can restart after recreation.
     */
    AudioItem pendingItem;

    /**
     * The background lookup for pendingItem. It is kept so the progress dialog's cancel listener
     * and onDestroy can cancel it.
     */
    AsyncLoader currentTask;

    /**
     * Uri of the last live stream whose info lookup failed. That uri is not queried again and gets
     * empty metadata at once. It is written by the lookup's failure callback and kept in the saved
     * state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running cache reconciliation. A new one starts on each cache-service connection, and
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources must go through the playlist manager rather than being built
     * in place. It gates the save in onStop, the reload in onRestart, and the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainedInstance;

    private int toolbarColor;
    /**
     * The last text put in the title view, kept even while the view is detached. Several methods
     * compare it with the no-track string to decide whether to overwrite or blank the title, so it
     * must follow every title change.
     */
    private String statusText;
    /**
     * The inflated track-info layout, created in onCreateDialog for id 2. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private android.view.View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the theme has not been read yet. onCreate loads it from AppInfo, and the share
     * actions use the theme's name as fallback text.
     */
    int colorTheme = -1;
    /**
     * The sound type (1 to 3) and track index waiting for a permission answer, with -1 meaning
     * none is pending. Every outcome, whether granted, refused, cancelled or finished, resets both
     * to -1 together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The refresh item of the current options menu. It is null before the menu exists and whenever
     * needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu shows the progress once the item appears, and the flag is saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * The playlist shown in the list. It may be replaced by one from the playlist manager, or by
     * the service's own instance when both are the same playlist. A reference to it held elsewhere
     * can therefore stop being the one on screen.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * binding completes, which is why almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set on cache-service connection and cleared in onStop. Callers fall back to start-service
     * intents for the cache service while it is null.
     */
    private AudioCacheService audioCacheService;

    private Playlist.Loader playlistLoader;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Primary tint for play, pause, prev, next and the text views, and secondary tint for inactive
     * shuffle and repeat indicators. applyTheme sets both before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only when the player connection is up. serviceStarted records that
     * a bind was requested, so onStart does not bind twice and onStop still unbinds a connection
     * that has not reported yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current-time label. It flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread's
     * looper. It is used to show or remove dialogs after a lookup callback has returned.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int displayRotation = -1;
    /**
     * The track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It
     * is played once, when the service connects or the adapter is refreshed with a bound service,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When the connection comes up, the service is read from the binder's serviceReference, the
     * controls are refreshed, the paused blink is resumed when it applies, and the playlists are
     * reconciled before the mode indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio467538.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio467538.this.serviceBound = true;
            Audio467538.this.updateServiceState();

            if (Audio467538.this.audioService != null) {
                if (Audio467538.this.isPlayingThisPlaylist() && Audio467538.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio467538.this.blinker != null) {
                        Audio467538.this.blinker.start();
                    }
                }
            }

            // There are three cases. A service with no playlist, or an empty one, is given this
            // screen's playlist without auto start. A service holding the same playlist keeps its
            // object, which this screen adopts along with its index and state, and the adapter is
            // rebound to it. A service playing another playlist is left alone.
            if ((Audio467538.this.playlist != null) && (Audio467538.this.audioService != null)) {
                Playlist servicePlaylist = Audio467538.this.audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio467538.this.audioService.setPlaylist(Audio467538.this.playlist);
                    Audio467538.this.audioService.trackIndex = 0;
                    Audio467538.this.audioService.setAutoStart(false);
                } else if (Audio467538.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio467538.this.playlist = servicePlaylist;
                    Audio467538.this.audioService.trackIndex = 0;
                    Audio467538.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Audio467538.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play track takes priority over a pending refresh. Whichever
                // applies is used once here and then cleared.
                if (Audio467538.this.autoPlayTrack >= 0) {
                    Audio467538.this.playTrack(Audio467538.this.autoPlayTrack);
                    Audio467538.this.autoPlayTrack = -1;
                    Audio467538.this.refreshPending = false;
                } else if (Audio467538.this.refreshPending) {
                    Audio467538.this.playTrack(0);
                    Audio467538.this.refreshPending = false;
                }
            }

            Audio467538.this.updateShuffleIndicator(Audio467538.this.getPlaylistMode());
            Audio467538.this.updateRepeatIndicator(Audio467538.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio467538.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at audio_cache.dat and asked, through
     * loadIfNotFound, about this screen's own cache file. A fresh CacheSyncTask then brings its
     * records up to date with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio467538.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio467538.this.cacheBound = true;
            Audio467538.this.audioCacheService.changeFile("audio_cache.dat");
            Audio467538.this.audioCacheService.loadIfNotFound("Audio467538_cache.dat");

            // A new task is created on every connection, because an AsyncTask instance can be
            // executed only once.
            Audio467538.this.cacheSyncTask = new CacheSyncTask();
            Audio467538.this.cacheSyncTask.activity = Audio467538.this;
            Audio467538.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is dropped in onStop. Here only the bound flag
            // and the playlist loader are cleared.
            Audio467538.this.cacheBound = false;
            Audio467538.this.playlistLoader = null;
        }
    };

    /**
     * The runnable given to Blinker flips the current-time label between visible and invisible on
     * each run. It does nothing until the label has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio467538.this.currentTimeView != null) {
                if (Audio467538.this.blinkVisible) {
                    Audio467538.this.currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    Audio467538.this.currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }

                Audio467538.this.blinkVisible = !Audio467538.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later while the service still plays. The loop therefore ends by itself at the first
     * run after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((Audio467538.this.audioService != null) && (Audio467538.this.seekBar != null)) {
                int seekPosition = Audio467538.this.audioService.getPosition();

                if (seekPosition != -1) {
                    Audio467538.this.seekBar.setProgress(seekPosition);
                    Audio467538.this.setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    Audio467538.this.seekBar.setProgress(seekPosition);
                    Audio467538.this.setCurrentTime("0:00");
                }

                if (Audio467538.this.audioService.isPlaying()) {
                    Audio467538.this.seekBar.postDelayed(Audio467538.this.progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the activities that may act as this screen's parent come from a
        // string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio467538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the controls, restores the track-info and refresh state from a saved bundle, and then
     * obtains the playlist. Expandable resources go through the playlist manager, with a load that
     * falls back to expansion. Other resources are built into a playlist directly. Binding to the
     * services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio467538_activity_title);

        int visibility;

        // The controls layout is inflated into the stub. A stub that produces no view is hidden so
        // it takes no space.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            visibility = controlsStub.inflate() == null ? View.GONE : View.VISIBLE;

            if (visibility != View.VISIBLE) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause references are cached in fields, so updatePlayControls can reuse
        // them. The null checks let these lookups be repeated safely.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are looked up but not kept. onClick tells all the buttons
        // apart by view id, so this activity is their single listener.
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. It is used without a null check here and in
        // several methods below.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.colorTheme == -1) {
            this.colorTheme = AppInfo.getColorTheme(this);
        }

        // True when the saved state had the info dialog open or a lookup under way. It sets the
        // accepted age of a saved playlist to 0 below.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.showingTrackInfo = restoringTrackInfo;

            // The keys read here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent launchIntent = this.getIntent();

        if (launchIntent != null) {
            // The auto-play index waits for the service connection or the adapter refresh,
            // whichever comes with a bound service.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // If not already loading a playlist, load/expand new playlist
        if (!Audio467538_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs the manager is decided from the track-type and file
            // arrays. When it does, the refresh menu item is enabled.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467538_track_types, R.array.Audio467538_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;

                long maxLoadAge;

                // A saved playlist up to a day old is accepted. While
                // track info is being restored, the limit passed is 0.
                if ((!this.showingTrackInfo) && (!restoringTrackInfo)) {
                    maxLoadAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxLoadAge = 0L;
                }

                // The outcome arrives later as a playlist-manager broadcast, which
                // PlaylistManagerReceiver handles once onStart has registered it.
                this.loadPlaylist(maxLoadAge);
            } else {
                // The playlist is not expandable, so it is built synchronously from the four
                // resource arrays. It gets the stored modes and this class's name as owner and is
                // bound to the list at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio467538/playlist_895526_702461_467538";

                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio467538_track_files,
                        R.array.Audio467538_track_titles,
                        R.array.Audio467538_track_descriptions,
                        R.array.Audio467538_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The owner class name later serves as the playlist id in the download-and-play
                // intent.
                resourceBuilder.ownerClass = this.getClass().getName();

                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // Without a saved state, enable the refresh action if
            // this is an expandable playlist
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467538_track_types, R.array.Audio467538_track_files);
            }

            // If already expanding, show the refresh action as in progress
            if (Audio467538_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the primary colour from the toolbar theme.
        this.applyTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A preview colour of -1 is ignored. Any other value is stored and painted behind the music
     * controls. The final colour always goes to applyTheme, which treats -1 as "read from the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int previewColor, final int finalColor) {
        if (previewColor != -1) {
            this.toolbarColor = previewColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(finalColor);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when given -1, leaving it
     * unchanged when there is no toolbar theme. secondaryColor is then derived from that theme
     * with the primary colour as input. Finally the controls are tinted: play, pause, prev, next
     * and the title and time texts get the primary colour, and shuffle and repeat get the
     * secondary.
     */
    private void applyTheme(int newColor) {
        int toolbarTheme;
        int theme;
        android.view.View resourceView;
        android.widget.TextView resourceText;

        if (newColor == -1) {
            toolbarTheme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                newColor = ThemeUtil.getPrimaryColor(ThemeUtil.getTheme(this, toolbarTheme));
                this.primaryColor = newColor;
            }
        } else {
            this.primaryColor = newColor;
        }

        // Whatever the branch above did, the secondary colour is derived from the stored primary
        // colour.
        newColor = this.primaryColor;

        theme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);

        if (theme != 0) {
            newColor = ThemeUtil.getSecondaryColor(ThemeUtil.getTheme(this, theme), newColor);
        }

        this.secondaryColor = newColor;

        resourceView = this.findViewById(R.id.play);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceView = this.findViewById(R.id.pause);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceText = (android.widget.TextView) this.findViewById(R.id.track_title);

        if (resourceText != null) {
            resourceText.setTextColor(this.primaryColor);
        }

        resourceText = (android.widget.TextView) this.findViewById(R.id.time_current);

        if (resourceText != null) {
            resourceText.setTextColor(this.primaryColor);
        }

        resourceView = this.findViewById(R.id.prev);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceView = this.findViewById(R.id.next);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceView = this.findViewById(R.id.indicator_shuffle);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceView = this.findViewById(R.id.indicator_repeat);

        if (resourceView != null) {
            ((ImageView) resourceView).setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        resourceText = (android.widget.TextView) this.findViewById(R.id.time_total);

        if (resourceText != null) {
            resourceText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Fills a managed dialog each time it is shown. Dialog 2 copies the track-info fields into the
     * inflated view. Dialog 3 starts the lookup whose callback later calls showTrackInfo, which
     * replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless showingTrackInfo is set and onCreateDialog has already
                // inflated trackInfoView.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title;

                        // A missing or empty title is shown as the track_has_no_title string.
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
                            title = this.getString(R.string.track_has_no_title);
                        } else {
                            title = this.trackInfoTitle;
                        }

                        titleText.setText(title);
                    }

                    TextView valueText;
                    View heading;
                    View line;
                    int visibility;
                    String value;

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    valueText = this.trackInfoView.findViewById(R.id.artist_text);

                    visibility = View.VISIBLE;
                    value = this.trackInfoArtist;

                    // A null or empty value hides the heading, the divider line and the text
                    // together. The album, year, stream and description blocks below follow the
                    // same rule.
                    if ((value == null) || (value.length() <= 0)) {
                        visibility = View.GONE;
                        value = null;
                    }

                    if (visibility == View.VISIBLE) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(value);
                            valueText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    valueText = this.trackInfoView.findViewById(R.id.album_text);

                    visibility = View.VISIBLE;
                    value = this.trackInfoAlbum;

                    if ((value == null) || (value.length() <= 0)) {
                        visibility = View.GONE;
                        value = null;
                    }

                    if (visibility == View.VISIBLE) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(value);
                            valueText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    valueText = this.trackInfoView.findViewById(R.id.year_text);

                    visibility = View.VISIBLE;
                    value = this.trackInfoYear;

                    if ((value == null) || (value.length() <= 0)) {
                        visibility = View.GONE;
                        value = null;
                    }

                    if (visibility == View.VISIBLE) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(value);
                            valueText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);

                    visibility = View.VISIBLE;
                    value = this.trackInfoShoutcast;

                    if ((value == null) || (value.length() <= 0)) {
                        visibility = View.GONE;
                        value = null;
                    }

                    if (visibility == View.VISIBLE) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(value);
                            valueText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    valueText = this.trackInfoView.findViewById(R.id.description_text);

                    visibility = View.VISIBLE;
                    value = this.trackInfoDescription;

                    if ((value == null) || (value.length() <= 0)) {
                        visibility = View.GONE;
                        value = null;
                    }

                    if (visibility == View.VISIBLE) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(value);
                            valueText.setVisibility(android.view.View.VISIBLE);

                            // The saved scroll offset is applied from a posted runnable, so it
                            // runs after the new description text has been laid out.
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio467538.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(android.view.View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // The item is copied to a final local, so the callbacks below keep referring to
                // this item even if a cancel clears the field.
                final AudioItem pendingItem = this.pendingItem;

                if (pendingItem != null) {
                    // Live streams look up stream info unless this uri failed before. A remembered
                    // failure skips the lookup and shows empty metadata straight away.
                    if (pendingItem.source.isLive()) {
                        if (this.isNewBadHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.OnSuccessListener() {
                                @Override
                                public void onSuccess(TrackMetadata metadata) {
                                    Audio467538.this.showTrackInfo(pendingItem, metadata);
                                }

                                @Override
                                public void onFailure() {
                                    // Recording the uri makes the next request for this stream
                                    // skip the lookup.
                                    Audio467538.this.lastBadHtml = pendingItem.uri;
                                    Audio467538.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                                }
                            });
                            this.currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingItem.uri });
                        } else {
                            this.showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        // Items that are not live get a metadata lookup. Local items are read from
                        // assets, and other items are read by uri.
                        this.pendingItem = pendingItem;

                        MetadataTask.OnMetadataRetrievedListener listener = new MetadataTask.OnMetadataRetrievedListener() {
                            @Override
                            public void onSuccess(TrackMetadata metadata) {
                                Audio467538.this.showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onFailure() {
                                Audio467538.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                            }
                        };

                        // Local items are opened from the app's assets, under the playlist folder
                        // when one is set. For example, uri a.mp3 with folder music opens
                        // music/a.mp3, and an empty or missing folder opens a.mp3.
                        if (pendingItem.isLocal()) {
                            TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                            this.currentTask = trackInfoTask;

                            try {
                                String trackName = pendingItem.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    trackName = folder + "/" + trackName;
                                }

                                trackInfoTask.execute(new AssetFileDescriptor[] {
                                        this.getAssets().openFd(trackName) });
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the empty info dialog is posted, so dialog 3 is removed only
                                // after this prepare call has returned.
                                ex.printStackTrace();

                                this.currentTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio467538.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            this.currentTask = metadataTask;
                            metadataTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                } else {
                    // There is no item to look up, for example after recreation with nothing
                    // pending. The progress dialog is removed on the next pass of the looper.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio467538.this.removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                // Do nothing
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "2001"
     * give "Song (A, 2001)". Album only gives "Song (B)". A shareable item gets a space and its
     * uri appended. An item without a title falls back to its uri and nothing else. A null item,
     * or one with neither title nor uri, gives an empty string.
     */
    private String buildShareText(AudioItem item) {
        boolean hasArtist;
        String resultStr = "";

        if (item != null) {
            String title = item.title;
            String text;

            if ((title == null) || (title.length() <= 0)) {
                text = item.uri;

                if ((text != null) && (text.length() > 0)) {
                    resultStr = item.uri;
                }
            } else {

                String artist = item.artist;
                String album = item.album;
                String yearStr = item.extra;

                hasArtist = ((artist != null) && (artist.length() > 0));

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((yearStr != null) && (yearStr.length() > 0));

                // The details in brackets keep the order artist, album, year and are joined with
                // ", ". Missing parts are skipped, and the brackets appear only when at least one
                // part exists.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text = text + artist;

                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        text = text + album;

                        if (hasYear) {
                            text = text + ", " + yearStr;
                        }
                    } else if (hasYear) {
                        text = text + yearStr;
                    }

                    title = text + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                resultStr = title;
            }
        }

        // The result is wrapped in the listening_to string. An empty result stays empty, so each
        // caller can put its own fallback text in place.
        return (resultStr.length() > 0) ? this.getString(R.string.listening_to, resultStr) : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the player service once per start and stop cycle, binds the
     * cache service, and registers the three local receivers, each only if not already held. It
     * then refreshes the controls from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((!this.serviceBound) && (!this.serviceStarted)) {
            this.serviceStarted = true;

            // The START action and player type travel on the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYER_TYPE", 0);

            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start. onStop unbinds it without a check, so these
        // two calls must stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        // This filter must list every action AudioServiceReceiver checks. A new service broadcast
        // needs an addAction here as well as a branch in the receiver.
        if (this.audioReceiver == null) {
            IntentFilter trackFilter = new IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.STATE_CHANGED");

            trackFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            trackFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.POSITION_CHANGED");
            trackFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.TRACK_CHANGED");
            trackFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.broadcast.ERROR");
            trackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, trackFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // This filter likewise must list each playlist-manager action PlaylistManagerReceiver
        // checks.
        if (this.playlistReceiver == null) {
            IntentFilter plistFilter = new IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_LOADED");

            plistFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistFilter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.broadcast.ERROR");
            plistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, plistFilter);
            }
        }

        // Until the service connects this shows the disconnected look. onServiceConnected calls it
        // again with the real state.
        this.updateServiceState();
    }

    /**
     * When the screen returns from the stopped state with an expandable playlist, it acts on the
     * manager's last recorded status. EXPANDED triggers a new expansion. SAVED reloads the stored
     * file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio467538_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, stops
     * the blink and drops the view references that must be looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((this.playlistExpandable) && (!Audio467538_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceStarted also covers a bind that has not connected yet, so that pending connection
        // is still released.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.audioCacheService = null;

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.stopBlinking();
        // seekBar and trackTitleView are nulled, so the next updateServiceState or setTrackTitle
        // looks them up afresh.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playlist state go to the preferences on every pause, and
        // refreshAdapter reads them back.
        this.savePreferences();
        this.retainedInstance = false;
    }

    /**
     * Cancels any running track-info lookup and forgets its item before the activity is torn down,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the bar with the share icon.
        // Otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh progress request made before the menu existed is shown now that the item is
        // known.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressRunning) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 wraps the inflated track-info layout. Its OK button and cancel both clear
     * showingTrackInfo, so it is not reopened after recreation. Dialog 3 is the lookup progress.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2: {
                android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);

                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        Audio467538.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Audio467538.this.showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case 3: {
                // A progress dialog is shown right away; onPrepareDialog
                // starts the background task that retrieves the track information.
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes dialog 3, so
                        // the next request builds a fresh dialog. When no task is set, the cancel
                        // changes nothing here.
                        if (Audio467538.this.currentTask != null) {
                            Audio467538.this.currentTask.cancel(true);
                            Audio467538.this.currentTask = null;

                            Audio467538.this.pendingItem = null;

                            Audio467538.this.removeDialog(3);
                        }
                    }
                });

                result = dialog;

                break;
            }

            default: {
                // Do nothing
            }
        }

        if (result == null) {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                shareText = "";

                // The share text prefers the service's current title and uri. For example, title
                // Song with a shareable item at uri u gives the listening_to text for Song, then a
                // space, then u. Without a service track, the text comes from this playlist's
                // current item. With nothing at all, it names the app theme.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String title = this.audioService.getTitle();

                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }

                            shareText = shareText + currentItem.uri;
                        }
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.currentIndex() != -1) {
                        shareText = this.buildShareText(this.playlist.currentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getThemeName(this, this.colorTheme));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);

                this.startActivity(intent);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent as a start-service intent carrying the service's own stop
                    // action.
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;

                break;
            }

            case R.id.goto_current_track: {
                // This item only shows a toast that no current track exists. It does not scroll
                // the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists. Otherwise they
                // fall through to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            // Refresh first saves the scroll position, then asks the manager to expand the
            // playlist, which also shows the refresh progress.
            case R.id.refresh: {
                this.savePreferences();
                this.expandPlaylist();

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            default: {
                // Do nothing
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the stored modes. SEQUENTIAL checks "shuffle off" and
     * any other shuffle mode checks "on". ONE_TRACK and ALL_TRACKS pick their own items, and any
     * other repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem itemSelected = submenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (itemSelected != null) {
                    itemSelected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem itemSelected = submenu.findItem(itemId);

                if (itemSelected != null) {
                    itemSelected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the write-settings screen, a granted permission with a pending request moves
     * on to the storage-permission step. Without the permission, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (this.canWriteSettings()) {
                    if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                        this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }

                break;
            }

            default: {
                // Do nothing
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the state that onCreate reads back. The scroll offset is captured only while the info
     * dialog shows. Otherwise the key may be absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled only while a lookup is pending. onCreate takes its presence as a
        // sign that the info flow was under way.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After the base class's delayed-load hook, an ad is loaded into the content ad layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    /**
     * The request code stands for ringtone, notification or alarm, and the track comes
     * from pendingPermissionTrack. The pending fields are cleared after every result, including
     * codes this class does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result;

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                result = 0;

                // An empty result array sets nothing. Only the first result counts, since exactly
                // one permission was asked for.
                if (grantResults.length > 0) {
                    result = grantResults[0];

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {
                result = 0;

                if (grantResults.length > 0) {
                    result = grantResults[0];

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }

            case REQUEST_ALARM_PERMISSION: {
                result = 0;

                if (grantResults.length > 0) {
                    result = grantResults[0];

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }

            default: {
                // Unknown request codes go to the base class, but the pending fields below are
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * The second step of setting a sound. If storage write permission is already granted, the
     * sound is set at once. Otherwise the system request is made with the sound type as request
     * code, after a rationale dialog when the platform says one is due. onRequestPermissionsResult
     * finishes the flow.
     */
    private void requestStoragePermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        int permissionId;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read back from the field, so it is the type
                                // stored at the top of this method unless another request has
                                // replaced it since.
                                permissionId = Audio467538.this.pendingPermissionType;

                                ActivityCompat.requestPermissions(Audio467538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionId);
                                break;
                            }

                            default: {
                                Audio467538.this.pendingPermissionType = -1;
                                Audio467538.this.pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio467538.this.pendingPermissionType = -1;
                        Audio467538.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The sound type doubles as request code, which lets onRequestPermissionsResult
                // know which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION: {
                    this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_PERMISSION: {
                    this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_PERMISSION: {
                    this.setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    // Do nothing
                }
            }

            // The sound has been set or the type was unknown, so nothing is left pending.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Before Android M there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The first step when system settings cannot be written. After the user confirms, the system
     * write-settings screen for this package opens, and onActivityResult resumes with the storage
     * step. Declining or cancelling drops the pending request.
     */
    private void requestSettingsPermission(int soundType, int track) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = track;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.evrodex.thebestthingieveridid.mp3.jklg"));

                        Audio467538.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

                        break;
                    }

                    default: {
                        Audio467538.this.pendingPermissionType = -1;
                        Audio467538.this.pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio467538.this.pendingPermissionType = -1;
                Audio467538.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE. A missing telephony manager is
     * counted as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. The checks run in order: external storage mounted, playlist present,
     * valid index, not a live stream, and, for ringtones only, a phone radio. Each failure shows
     * its own toast.
     */
    private void setAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.itemAt(track);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        // getSoundTypeName accepts only the three RingtoneManager types used by
                        // this class.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions are ignored. Any other position is played through playTrack.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track position and the group id selects the action. Groups 1 to 4
     * and 6 match the entries added in onTrackContextMenu. An id of -1 is not a track and goes to
     * the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Each sound group first checks the write-settings grant. Without it, the settings
            // screen is requested. With it, storage permission is requested next.
            case 1: { // Ringtone
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(REQUEST_RINGTONE_PERMISSION, track);
                    } else {
                        this.requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, track);
                    }
                }

                break;
            }

            case 2: { // Notification
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, track);
                    } else {
                        this.requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, track);
                    }
                }

                break;
            }

            case 3: { // Alarm
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(REQUEST_ALARM_PERMISSION, track);
                    } else {
                        this.requestSettingsPermission(REQUEST_ALARM_PERMISSION, track);
                    }
                }

                break;
            }

            case 4: { // Share
                if (this.shareEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;

                    // A missing playlist or item shows an error toast, and no share intent is
                    // sent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.itemAt(track);

                        if (audioItem != null) {
                            shareText = this.buildShareText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getThemeName(this, this.colorTheme));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                break;
            }

            case 6: { // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(track);

                    if (audioItem != null) {
                        audioItem.source.isLive();

                        // The item is stored for onPrepareDialog, which starts its lookup when
                        // dialog 3 is shown.
                        this.pendingItem = audioItem;

                        this.showDialog(3);
                    }
                }

                break;
            }

            // Download, then play. A PLAY intent for this track and a load intent for the saved
            // playlist file are each wrapped in a PendingIntent with a fresh request code from
            // IdGenerator, so one does not replace the other. They go to the cache service
            // directly when it is bound, or with a DOWNLOAD start intent otherwise.
            case 11: { // Download foreground
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(track);

                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                        int requestCode = IdGenerator.next();
                        Playlist downloadPlaylist = this.playlist;
                        String downloadTitle = audioItem.title;

                        Intent playIntent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYER_TYPE", 0);

                        if (downloadPlaylist != null) {
                            playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYLIST_ID", downloadPlaylist.ownerClass);
                        }

                        playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYLIST_MANAGER_PREFIX", Audio467538_PlaylistManager.getActionPrefix());

                        if ((downloadTitle != null) && (!downloadTitle.isEmpty())) {
                            playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TITLE", downloadTitle);
                        }

                        Intent loadIntent = Audio467538_PlaylistManager.createLoadIntent(this, "Audio467538_playlist.json");

                        playIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent means the play request could not be prepared. A
                        // toast then reports that the audio service could not be started.
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", true);
                                intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // A background download with no auto play. The bound cache service is used when
            // present, and a DOWNLOAD start intent otherwise. Live and non-downloadable items are
            // skipped.
            case 12: { // Download in background
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(track);

                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", false);

                            this.startService(intent);
                        }
                    }
                }

                break;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound cache service. Without it nothing happens.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.itemAt(track);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: { // Play
                this.playTrack(track);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                break;
            }

            case 16: { // Pause
                // Pause and stop act only when the service holds this playlist and the track is
                // playable. Otherwise the service is left alone.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(track)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);

                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                break;
            }

            case 17: { // Stop
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(track)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);

                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                break;
            }

            // Replay rewinds the service and resets the track's cached playback position when the
            // service plays this playlist. With another playlist only the cached position is
            // reset, and only if the cache service is bound. The list is redrawn when anything
            // changed.
            case 18: { // Replay
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean updated = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(track)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);

                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.uriAt(track), 0);
                        }

                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.uriAt(track), 0);

                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // The downloaded file is deleted through the bound cache service, or with a DELETE
            // start intent when it is not bound.
            case 19: { // Delete downloaded file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(track);

                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", audioItem.uri);

                            this.startService(intent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches the control buttons by view id. Play hands this playlist to the service and
     * starts at its current index. Prev and next go to the service when it plays this playlist.
     * Otherwise they only move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;

                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the play request uses index 0.
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its toast.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();

                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));

                        break;
                    }

                    default: {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));

                        break;
                    }
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));

                        break;
                    }

                    default: {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when no row
     * is fully visible. With a playlist, its playback state name and current index are stored too.
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode preferences use a fixed shared file name instead of this activity's own
     * preferences, so every screen that reads the same file shares the shuffle and repeat choices.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.evrodex.thebestthingieveridid.mp3.jklg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name and falls back to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the stored repeat mode name and falls back to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling on SHUFFLE. It
     * then redraws the indicator, stores the mode and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When the service's playlist has the same tracks as this one, it is not
                    // shuffled a second time.
                    if (!servicePlaylist.sameTracks(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(newMode);

        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and onto this playlist. The indicator, the
     * stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons with
     * the no-track string still see the intended text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and kept. The total-time setter below works the same
     * way.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour. SEQUENTIAL resets the shuffle icon with the
     * secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color = this.secondaryColor;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    break;
                }

                case SHUFFLE: {
                    color = this.primaryColor;

                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            color = this.secondaryColor;

            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;

                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;

                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service holds this playlist.
     * In every other case play shows and pause hides.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isCurrentPlaylist = (isPlaying && this.isPlayingThisPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(android.view.View.GONE);
            } else {
                this.playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service holds
     * this playlist and has a track, the bar's maximum is the duration and its progress the
     * position, updated every second while playing. Otherwise the bar is disabled, both times read
     * 0:00 and the title shows the no-track string.
     */
    private void updateServiceState() {
        int seekPosition;

        // The seek bar is always looked up again, because onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && (this.isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service title is shown only when no title has been set yet or the title
                    // is the no-track placeholder. An error or status text already on screen is
                    // kept.
                    if ((this.trackTitleView == null) ||
                            (this.statusText == null) ||
                            (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(audioService.getTitle());
                    }

                    seekPosition = this.audioService.getPosition();

                    // -1 from the service stands for "no position" and shows 0:00. The duration
                    // check below treats -1 the same way.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    seekPosition = this.audioService.getDuration();

                    if (seekPosition != -1) {
                        this.setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The progress updater loop is started here only while the service is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A drag seeks the service only
                // while it plays this playlist, but the seekPosition label always follows the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio467538.this.audioService != null) {
                                if (Audio467538.this.isPlayingThisPlaylist()) {
                                    Audio467538.this.audioService.seekTo(progress);
                                }

                                Audio467538.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag. A paused or stopped service shows
                // play.
                this.updatePlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayControls(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once the time view has been found. The label is made visible, so it does not stay
     * hidden from the blinker's last tick.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist before starting the SAVE request,
     * because the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.action.SAVE", null, this, Audio467538_PlaylistManager.class);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILENAME", "Audio467538_playlist.json");

        Audio467538_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // When the service holds the same playlist as a different object, the loaded
                // copy's current index is moved to the service's track. The service's own index is
                // used if it still points at the service's current item. Otherwise the item, and
                // failing that its uri, is looked up in the loaded copy. A service holding another
                // playlist is left untouched.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();

                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedPlaylist.indexOfItem(currentItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the loaded copy's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded copy takes over the service's playback state before the service is
                // switched to it.
                loadedPlaylist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text rather than queue several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        result = this.getString(stringId);

        return result;
    }

    /**
     * False when either side is missing. Otherwise isSamePlaylist decides, so a different object
     * holding the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            result = this.playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers, as the manager's current playlist, one built with only path, modes and owner. It
     * then asks the manager to expand the four resource arrays into the playlist file and save it
     * afterwards, and shows refresh progress. PlaylistManagerReceiver handles the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio467538_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio467538/playlist_895526_702461_467538";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();

        // Set expander as the currently loading/expanding playlist
        Audio467538_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467538_track_files);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467538_track_titles);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467538_track_descriptions);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467538_track_types);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILENAME", "Audio467538_playlist.json");
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshAction();
    }

    /**
     * When the menu exists, the refresh item expands as a progress view. Otherwise the request is
     * remembered in progressRunning for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even when there is no menu item, so a later menu does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * Creates the adapter on first use, and afterwards gives it the current playlist. It then
     * restores the saved scroll row. With a bound service, a pending auto-play track is played
     * when the service is preparing, or is paused on another playlist. The auto-play index is used
     * up either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio467538);

                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((this.playlist != null) && (this.audioService != null)) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (this.audioService.isPreparing() || ((this.audioService.isPaused()) && (!isSame))) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (!this.refreshPending) {
                    return;
                } else {
                    boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (this.audioService.isPreparing() || (this.audioService.isPaused() && (!isSame))) {
                        this.playTrack(0);
                    }
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Builds the per-track context menu. The item id is the position and the group id is the
     * action that onContextItemSelected reads back. Track info needs an item, ringtone also needs
     * a phone radio, and each sound and share entry depends on its enabled flag.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.itemAt(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled) {
                if (this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis is passed on as
     * MAX_AGE_MILLISECS, for example one day from onRestart or 0 while track info is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.action.LOAD", null,
                this, Audio467538_PlaylistManager.class);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.FILENAME", "Audio467538_playlist.json");
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Moves this playlist to the track. When the adapter has an item there and the service is
     * known, the playlist is handed to the service and a PLAY intent starts that index. If the
     * player connection is not up, it binds with the same intent. Otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int track) {
        AudioItem item = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.itemAt(track);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);

                this.audioService.trackIndex = 0;
                this.audioService.setAutoStart(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TRACK_INDEX", track);

                this.startService(intent);
                // Dropping the title view reference makes the next setTrackTitle look it up again.
                this.trackTitleView = null;

                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateServiceState();
                }
            }
        }
    }

    /**
     * Called from the lookup callbacks. It clears the pending request, then, on the handler's
     * thread, removes the progress dialog, fills the track-info fields and shows dialog 2. Real
     * metadata adds its description under the title and a status block of online state, listener
     * counts and bitrate. Artist, album and year are always blank, and the description comes from
     * the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio467538.this.removeDialog(3);

                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String endl = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            // For example, title Song with metadata description D gives Song, two
                            // line separators, then D.
                            Audio467538.this.trackInfoTitle = item.title + endl + endl + metadata.getDescription();
                        } else {
                            Audio467538.this.trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        if (metadata.online != 0) {
                            sb.append(Audio467538.this.getString(R.string.metadata_status_online));
                        } else {
                            sb.append(Audio467538.this.getString(R.string.metadata_status_offline));
                        }

                        sb.append(endl).append(Audio467538.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit));
                        sb.append(endl).append(Audio467538.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(endl).append(Audio467538.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(endl).append(Audio467538.this.getString(R.string.metadata_bitrate, metadata.bitrate));

                        Audio467538.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio467538.this.trackInfoTitle = item.title;
                        Audio467538.this.trackInfoShoutcast = "";
                    }

                    Audio467538.this.trackInfoArtist = "";
                    Audio467538.this.trackInfoAlbum = "";
                    Audio467538.this.trackInfoYear = "";
                    Audio467538.this.trackInfoDescription = item.description;
                    Audio467538.this.trackInfoScrollY = 0;
                    Audio467538.this.showingTrackInfo = true;

                    Audio467538.this.showDialog(2);
                    Audio467538.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track-info request once its result has arrived.
     */
    void resetTrackInfoState() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /**
     * A new track-info text starts at the top of the dialog.
     */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Discards the track-info dialog, so the next showDialog(2) builds it afresh from the
     * trackInfo fields.
     */
    void updateTrackInfoDisplay() {
        this.removeDialog(2);
    }

    /**
     * True for a non-null uri other than the last one whose stream lookup failed. A null uri never
     * counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (!url.equals(this.lastBadHtml)));
    }

    /**
     * Runs in the background after the cache service connects. It walks this screen's playlist to
     * reconcile cache records with files on disk and with what the player is doing. It returns
     * whether any record changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467538 activity;

        @Override
        protected final Object doInBackground(Object[] v) {
            int i, size;
            AudioItem item, serviceItem;
            String key;
            boolean changed;
            CacheItem cacheItem;
            Playlist plist;
            boolean cacheEnabled, autoDownload;
            boolean samePlaylist, sameItem;
            CacheItem.Status status;

            changed = false;
            plist = this.activity.playlist;

            if ((plist != null) && (this.activity.audioCacheService != null)) {
                cacheEnabled = CachePrefs.isCacheEnabled();
                autoDownload = CachePrefs.isAutoDownload();

                // With a player service, each track's playing state is written as well. The
                // service's current item counts only when the service holds this playlist.
                // Otherwise AudioItem.empty() stands in and matches nothing the service plays.
                if (this.activity.audioService != null) {
                    samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    if (samePlaylist) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    size = this.activity.playlist.size();

                    for (i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        item = this.activity.playlist.itemAt(i);

                        if (item != null) {
                            key = item.uri;
                            sameItem = item.matches(serviceItem);

                            if (this.activity.audioCacheService.isTracked(key)) {
                                cacheItem = this.activity.audioCacheService.getItem(key);

                                // A record marked available stays so only with caching on and its
                                // file present. Otherwise it is marked unavailable. A DOWNLOADED
                                // record that is not available becomes available when its file
                                // exists, and drops to NONE when it does not.
                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.audioCacheService != null) {
                                        if ((cacheItem.path != null) &&
                                                (cacheItem.path.length() > 0) &&
                                                (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())) {
                                            // Still available
                                        } else {
                                            this.activity.audioCacheService.setAvailable(key, false);
                                            changed = true;
                                        }
                                    } else {
                                        this.activity.audioCacheService.setAvailable(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null) {
                                        if ((cacheItem.path != null) &&
                                                (cacheItem.path.length() > 0) &&
                                                (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())) {
                                            this.activity.audioCacheService.setAvailable(key, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                status = cacheItem.status;

                                // Queued downloads start now when auto download is on and the item
                                // is downloadable and not live. A record shown as playing or
                                // streaming for a track the service is not playing here is set to
                                // STOPPED.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.source.isLive())) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    if ((!samePlaylist) || (!sameItem)) {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service holds is then marked STREAMING or PLAYING
                            // while it plays, or PAUSED when paused.
                            if (samePlaylist && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only file availability is reconciled. The continue
                    // statements skip the changed flag for records that needed nothing.
                    size = this.activity.playlist.size();

                    for (i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        item = this.activity.playlist.itemAt(i);

                        if (item != null) {
                            key = item.uri;

                            if (this.activity.audioCacheService.isTracked(key)) {
                                cacheItem = this.activity.audioCacheService.getItem(key);

                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.audioCacheService != null) {
                                        if ((cacheItem.path != null) &&
                                                (cacheItem.path.length() > 0) &&
                                                (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())) {
                                            continue;
                                        } else {
                                            this.activity.audioCacheService.setAvailable(key, false);
                                        }
                                    } else {
                                        this.activity.audioCacheService.setAvailable(key, false);
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null) {
                                        if ((cacheItem.path != null) &&
                                                (cacheItem.path.length() > 0) &&
                                                (new File(this.activity.audioCacheService.getPath(cacheItem.path)).exists())) {
                                            this.activity.audioCacheService.setAvailable(key, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        this.activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws. Otherwise the list is told its data changed only when
         * the background pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            RecyclerView.Adapter adapter;
            Boolean changed;

            changed = (Boolean) o;

            if (!this.isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        adapter = this.activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Back or a
     * touch outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();

        alertDialog.show();
    }
}
