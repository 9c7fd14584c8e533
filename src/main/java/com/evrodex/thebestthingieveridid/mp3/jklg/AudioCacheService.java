/*
 * Keeps the in-memory map of audio downloads for one selected cache file and drives the helper
 * services that load, save, download and update such maps, reporting each outcome as a local
 * broadcast. Public methods and action intents start FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, and four inner receivers registered in onCreate take
 * their replies. Maps are handed over through a static name-to-map table. The current, loading,
 * saving and queued file names guard against repeat loads and saves. A download counter holds the
 * foreground notification until it falls to zero, when a pending change is saved.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Created on the first putCache and shared by every instance of the service; a map is stored
     * under its cache file name before a save is requested and looked up under that name when a
     * load reports back.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set in onCreate; every outgoing result goes through this manager, so no broadcast helper may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Empty until changeFile picks a file; download and the downloader receiver compare against it
     * to tell whether a result belongs to the map now in use.
     */
    private String currentFile = "";
    /**
     * A name waiting to be loaded once the running save finishes; the saver receiver loads and
     * clears it, and loadFile clears it when it loads the same name.
     */
    private String queuedFile = "";
    /**
     * Names of the load and save now running, or empty when none; a second request for the same
     * name is skipped until the matching receiver clears it.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Millisecond stamps: the last status change, the start time of the last save confirmed as
     * SAVED, and the start time of the save now running.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URIs this service started or saw reported as DOWNLOADING; set to null once it empties, and
     * membership decides whether a finished download gives back an activeDownloads slot.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started in download; lowered when a handled download ends, and
     * clamped back to 0 so extra completions cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and then mutated in place, so each notification keeps the title, icon and channel
     * set at creation.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An extra receiver of status changes, called after the STATUS_CHANGE broadcast; when null it
     * is skipped.
     */
    private CacheListener.StatusListener listener;

    /**
     * An empty or null name is ignored; a null map removes the entry, so putCache("a", null)
     * forgets "a" while putCache("a", m) replaces any earlier map under "a".
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                }
                else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any putCache has run, and for a name with no
     * entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    // Remembers that a cache file does not exist so it is not merged again
    private static void markNotFound(Context context, String fileName) {
        // The flag is stored as "notfound_" plus the name in the private preferences file
        // "AudioCacheService", the same key loadIfNotFound reads; apply writes it to disk in the
        // background.
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves the map now in use, whatever name is passed, so callers that switch files must
     * save before cache is replaced.
     */
    private void saveFile(String fileName) {
        saveCache(fileName, cache);
    }

    /**
     * This and the setters below only forward to the current map and do nothing once onDestroy has
     * set cache to null.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int bytes) {
        if (cache != null) {
            cache.setProgress(fromUri, bytes);
        }
    }

    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    // Stores the resume position in milliseconds; 0 starts the track over
    public final void setPlaybackPosition(String fromUri, int ms) {
        if (cache != null) {
            cache.setPosition(fromUri, ms);
        }
    }

    /**
     * Puts the map into the static table before the saver starts, because the intent carries only
     * the file name. A save for the name already being saved is dropped; saveStartTime is taken
     * here so a confirmed save covers only changes made before it began.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(fileName, cache);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
                    savingFile = fileName;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * The set is created on demand after it was released as empty; ArraySet keeps one entry per
     * URI, so adding a URI twice changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Both are millisecond stamps. If the change was at 1000 and a confirmed save started at 1500,
     * the result is false; a further change at 1600 makes it true. Equal stamps count as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate; setOnlyAlertOnce and
     * setOngoing keep progress updates from alerting again and from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder b;
        if (notificationBuilder == null) {
            b = notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory("service")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        else {
            b = notificationBuilder;
        }
        return b;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; a null field means it is not
     * registered yet.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader replies of two kinds: merge-and-delete loads started by
     * loadIfNotFound, whose map is folded into the current one, and plain loads started by
     * loadFile, whose map becomes current if the name is still selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge reply is fully handled in this branch and never falls through to the
                    // plain-load handling below.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete == true) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            // The current file is never merged into itself; for it nothing happens
                            // and nothing is broadcast.
                            if (!fileName.equals(currentFile)) {
                                // The loader's map is read from the static table; if none is there
                                // the merge is skipped and no LOADED broadcast follows.
                                AudioCacheMap other = getCache(fileName);
                                if (other != null) {
                                    if (other != null) {
                                        // The loaded map takes over as the current map, so it
                                        // needs this service's delete and status listeners before
                                        // any change reaches it.
                                        other.deleteListener = mapListener;
                                        other.statusListener = serviceListener;
                                        // Entries of the map in use are merged into the loaded
                                        // map, which then replaces it; if both are the same object
                                        // no merge is made.
                                        if (other != cache && cache != null) {
                                            other.merge(cache);
                                        }
                                        cache = other;
                                        putCache(currentFile, cache);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory; the file is removed off the main thread
                                    // once its entries live in the current map.
                                    final File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // the merged cache file is deleted without reporting the result
                                            }
                                        }).execute(path);
                                    }
                                    // Recording the name as not found keeps a later loadIfNotFound
                                    // from asking the loader for it again.
                                    markNotFound(AudioCacheService.this, fileName);
                                    merged = true;
                                    if (fileName != null && fileName.length() > 0) {
                                        // The entry under the merged name is dropped because its
                                        // contents now live in the map used for the current file.
                                        if (caches != null) {
                                            caches.remove(fileName);
                                        }
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // Stamping a change makes hasChanges true, so the next saveIfChanged
                            // writes the merged result under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                        return;
                    }
                    // A plain load is applied only while its name is still current; a reply for a
                    // file the user has since left is ignored.
                    if (fileName.equals(currentFile)) {
                        // With the check enabled, entries gathered in the map in use while the
                        // load ran are merged into the loaded map if the loader stored a different
                        // object under this name.
                        selectFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing loadingFile allows a later loadFile for this name to start
                        // again.
                        loadingFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                // Only a cancel for the load now running is reported; late replies for older loads
                // are dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                // A missing file for a merge request is only remembered, not reported, since the
                // current map is unaffected.
                if (intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                // Errors in merge requests are ignored; only an error for the running plain load
                // is reported.
                if (!intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }

    }

    /**
     * Registered in onCreate together with resetting savingFile, and removed in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver replies; each outcome that matches savingFile clears it and then
     * starts any queued load, so a queued file is never loaded while its save is in progress.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime moves only on SAVED, to the time the save started, so a change
                    // made while the saver wrote stays unsaved. After CANCELLED or ERROR,
                    // hasChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    // Forwards the saver's result under the service's own action so listeners need
                    // only the AudioCache actions.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // savingFile is cleared before loading the queued file so that a save
                    // requested as a result is not blocked.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The cancel is reported with the same CANCELLED action and FILENAME extra
                    // that a cancelled load uses.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // No message or file name is sent with this error; listeners receive an empty
                    // FILE extra.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }

    }

    /**
     * Registered in onCreate for the five FileDownloader actions and removed in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns FileDownloader events into status changes on the current map, notification progress
     * and AudioCache broadcasts. Events that finish a download also release the foreground slot
     * taken in download when the URI is pending or belongs to the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // The cache file name the download was started for; download puts currentFile here, so
            // after a file switch older downloads no longer count as current.
            String file = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = file != null && file.equals(currentFile);
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An event for another cache file is still applied when its URI is also
                    // tracked in the current map.
                    if (!isCurrentFile && !cache.isTracked(fromUri)) {
                        return;
                    }
                    final String toPath = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH");
                    // Setting the status fires serviceListener, which stamps lastChangeTime and
                    // sends STATUS_CHANGE before DOWNLOADING is sent below.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI as pending makes its later DOWNLOADED, CANCELLED or ERROR
                    // count as handled even when it belongs to another file.
                    addPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean handled = false;
                final String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH");
                        // Marking the item available before setting DOWNLOADED means that by the
                        // time the status listener hears DOWNLOADED, the item already reads as
                        // available.
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay is honoured only for the current file; a cancelled
                        // PendingIntent is ignored, as there is then nothing to start.
                        if (isCurrentFile && intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // handled decides whether this completion gives back one activeDownloads
                        // slot.
                        if (isCurrentFile || isPending(fromUri)) {
                            handled = true;
                        }
                        // The set is released when empty, and addPending creates a fresh one on
                        // the next download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads started activeDownloads is 2; the first
                        // completion leaves 1 and the notification stays, the second reaches 0,
                        // saves any change and removes the foreground notification.
                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results for another cache file are passed to AudioCacheUpdater so that
                    // file's map records the download; a URI tracked in the current map as well is
                    // updated in both.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let AudioCacheUpdater record it there
                        final String toPath = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH");
                        if (file != null && file.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent service = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's intent are copied, including
                                // AUTOPLAY and AUTOPLAY_INTENT, then the file name, key and path
                                // are set under the updater's own names.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUDIO_CACHE_FILENAME", file);
                            service.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.KEY", fromUri);
                            service.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH");
                    // Only the last path segment is shown; for example "/music/a/song.mp3" gives
                    // "song.mp3". A backslash is used only when the path has no slash, and a null
                    // path shows empty text.
                    String f = "";
                    if (toPath != null) {
                        f = toPath;
                        int n = f.lastIndexOf('/');
                        if (n < 0) {
                            n = f.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            f = f.substring(n + 1);
                        }
                    }
                    // setProgress takes ints, so both byte counts are cast from long before being
                    // shown as a determinate bar.
                    Notification n = getNotificationBuilder()
                    .setContentText(f)
                    .setProgress((int)total, (int)progress, false)
                    .build();
                    // Using the same id as startForeground replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean handled = false;
                final String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    // A cancel changes only the status; the resulting STATUS_CHANGE broadcast from
                    // serviceListener is the only report sent.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        handled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean handled = false;
                String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String text = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded with its URI; without one a generic error
                    // with an empty FILE extra is sent.
                    if (text != null &&  text.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ERROR_MESSAGE", text);
                        broadcastIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        handled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }

    }

    /**
     * Registered in onCreate and removed in onDestroy, like the other receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles replies to the SET_DOWNLOADED requests made for other cache files; it never touches
     * the current map and counts an outcome as handled only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean handled = false;
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PATH");
                    // AUTOPLAY is read from the updater's reply here, without the current-file
                    // check the downloader receiver applies.
                    if (intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        handled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast for every successful update, whether or not the URI
                    // was pending.
                    broadcastDownloaded(fromUri, toPath);
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    return;
                }
                return;
            }

            if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.KEY");
                // A URI that was never pending still leaves activeDownloads unchanged, so outcomes
                // from another service instance do not lower the count.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    handled = true;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (handled) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    handled = true;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (handled) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
        }

    }

    /**
     * Reports the outcome of deletes the map performs itself; a failure sends an ERROR broadcast
     * with a message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String path, boolean success) {
            if (success == true) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-visible so the receivers and callbacks can use it; it starts without a status
     * listener until onCreate attaches serviceListener.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastChangeTime, which is what makes hasChanges true and so drives
     * the saves after downloads end and in onDestroy.
     */
    private CacheListener.StatusListener serviceListener = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.STATUS", status.name());
            intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves under currentFile only; while no file is selected the name is empty and saveCache does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasChanges() == true) {
            saveFile(currentFile);
        }
    }

    /**
     * fileName must not be null. Leaving a named file stores and saves its map before switching,
     * and the next file is then selected without merging; the first selection, with currentFile
     * empty, merges entries gathered so far into a map already stored under the new name.
     */
    public final void changeFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        putCache(currentFile, cache);
                        saveFile(currentFile);
                        selectFile(fileName, false);
                        return;
                    }
                    selectFile(fileName, true);
                    return;
                }
                return;
            }
            // With cache null, as after onDestroy, the file is selected without merging.
            selectFile(fileName, false);
        }
    }

    /**
     * A name with no stored map gets a new empty map, registered at once so a later reply can find
     * it, and a load is started; the LOADED reply then calls this again with the check on. A
     * stored map is reused with this service's listeners attached.
     */
    private void selectFile(String fileName, boolean checkForOtherFiles) {
        AudioCacheMap other = getCache(fileName);
        if (other == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = serviceListener;
            putCache(fileName, cache);
            loadFile(fileName);
        }
        else {
            other.deleteListener = mapListener;
            other.statusListener = serviceListener;
            if (checkForOtherFiles == true && cache != null && other != cache) {
                other.merge(cache);
            }
            cache = other;
        }
        // currentFile changes only after cache points at the map for the new name, so both paths
        // leave the two in step.
        currentFile = fileName;
    }

    // Merges the given cache file into the current one unless it is known to be missing
    public final void loadIfNotFound(String fileName) {
        // fileName must not be null, because length() is called before the null check. The current
        // file is never requested for merging.
        if (fileName.length() > 0) {
            // The flag read here is the one markNotFound writes once a merged file is deleted or
            // reported missing.
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    // MERGE_AND_DELETE sends the loader's reply into the merge branch of the
                    // loader receiver instead of replacing the current map.
                    Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    i.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
                    i.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Starts a download without replacing a cached copy, without autoplay and without an autoplay
     * intent.
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; returns false for a null cache, an empty URI or no network. With
     * replace set the cache check is skipped, so a cached item is fetched again.
     */
    public final boolean download(final String fromUri, boolean replace, boolean play, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if (!replace && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // The item is set to READY and ALREADY_IN_CACHE is sent with its path, without
                    // starting a download.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable() == true) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs creates the cache directory and any missing parents; its result is not
                // checked.
                File f = new File(cache.getDirectory());
                f.mkdirs();
                // The generated path is stored in the map first, so the intent below reads the
                // same path back through getPath.
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class)
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri)
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH", cache.getPath(fromUri))
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ACCEPT_HEADER", "audio/*")
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", play)
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUDIO_CACHE_FILENAME", currentFile)
                    .putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is told not to overwrite and is given text/html as the only
                // unacceptable MIME type.
                downloadIntent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
                // The slot is counted and the service made foreground before the downloader
                // starts, so the downloader receiver releases a slot that already exists.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);
                startService(downloadIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; other states and a null map do
     * nothing.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the URI is cached, before the file removal has finished and even if it
     * later fails. An existing file is deleted in the background and DELETED or an error is
     * broadcast from the callback; a missing file is marked unavailable at once with no broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean cached = false;
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success == true) {
                                            cache.setAvailable(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else {
                                cache.setAvailable(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        cached = true;
                    }
            }
        }
        return cached;
    }

    /**
     * Listeners receive the source URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These lookups fall back to false, an empty path or CacheItem.empty() once onDestroy has set
     * cache to null.
     */
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final boolean isTracked(String fromUri) {
        return cache != null ? cache.isTracked(fromUri) : false;
    }

    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * False for a null URI or an empty set.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null ? pendingDownloads.contains(fromUri) : false;
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String errorText) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ERROR_MESSAGE", errorText);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, used when no item or text is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or the load already running; loadingFile is set before the
     * loader starts and cleared by the loader receiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Creates the notification channel before any notification can be built, attaches
     * serviceListener to the map and registers each receiver once, resetting savingFile and
     * loadingFile as their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            String title = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", title, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) { // Intentionally compare the reference, not the data
            cache = new AudioCacheMap(mapListener);
        }
        // Without this listener no status change would stamp lastChangeTime or send STATUS_CHANGE.
        cache.statusListener = serviceListener;
        if (downloaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built with this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * The intent and its action must not be null. START_NOT_STICKY means that if the process is
     * killed the system does not recreate the service until a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; with neither set,
            // saveCache ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when a status changed after the last
            // confirmed save began; otherwise it always runs.
            if (intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.ONLY_IF_CHANGED", false) == true) {
                boolean changed = hasChanges();
                if (changed == true) {
                    saveFile(fileName);
                }
            }
            else {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
            // The same fallback applies to loads, and loadFile ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as replace, so a cached copy is fetched again when it
            // is set.
            download(intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI"), intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.OVERWRITE", false), intent.getBooleanExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY", false), intent.getParcelableExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are removed first so no reply arrives mid-teardown, then pending changes are saved
     * while cache is still set, because saveFile reads it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can remain in the static table after the service ends, so its listeners are
        // detached to stop it calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
