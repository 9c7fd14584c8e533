/*
 * Starts a loopback HTTP server with three paths: a complete audio file, an HTML page labelled as
 * a page, and a large body that sends half and then waits on a latch. The tests open section
 * Audio467538 with a saved playlist written to its files and pick context-menu groups on a row.
 * They then wait through AppHost.runUntil for AudioCacheService, AudioService or the files on disk
 * to reach the expected state. Other tests write and reload the cache maps, check that a changed
 * map is saved again, and check the downloader's answer to a request without extras. open and menu
 * are static helpers that need no instance state.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Downloads into the offline cache from a section's context menu, served by a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix for the action, extra and broadcast names that the services use.
     */
    static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.";
    /**
     * 6000 bytes, each set to 7 in setUp, so the cached file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[6000];
    /**
     * 6 << 20 is 6291456 bytes, 6 MiB; the slow path sends half of it, 3145728 bytes, before it
     * waits.
     */
    private static final int BIG = 6 << 20;

    private HttpServer server;
    private ExecutorService executor;
    /**
     * Reaches zero once the slow path has flushed its first half.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * Counted down by a test, or by tearDown, so the slow path may send its second half.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Gives every data source a 60 s length, so the player can prepare a cached or streamed
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system choose a free port; base is built later from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the length sends Content-Length, so UrlDownloader reports a total of 6000
            // bytes.
            ex.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", ex -> {
            byte[] html = "<html><body>Sign in</body></html>".getBytes("UTF-8");
            // The charset parameter is included on purpose: UrlDownloader compares only the part
            // before ';', trimmed.
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, html.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(html);
            }
        });
        // Sends half, then waits for the test before it sends the rest
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length, although only half is sent before the latch.
            ex.sendResponseHeaders(200, BIG);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[BIG / 2]);
                out.flush();
                slowSent.countDown();
                // Waits for at most 20 s, so an unreleased request cannot block forever.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(new byte[BIG / 2]);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets the blocked slow handler run beside other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        // Releases the slow handler before the server stops, so its thread can finish.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
        // Clears the broadcast manager, so this test's receivers cannot hear the next test's
        // broadcasts.
        AppHost.freshBroadcasts();
    }

    @Test
    public void downloadAndPlayPlaysFromTheCachedFile() throws Exception {
        String uri = base + "song.mp3";
        Audio467538 screen = open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AudioService player = AppHost.service(AudioService.class);

        // Group 11 is the entry this test expects to download the track and then play it.
        menu(screen, 0, 11);
        assertTrue(AppHost.runUntil(() -> player.isPlaying(), 10000));

        File file = new File(cache.getPath(uri));
        // The file at the cached path must hold exactly the served bytes.
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).available);
        assertEquals(uri, player.getCurrentItem().uri);
        // Playback comes from the local file, not from the network stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileUntilDeleted() throws Exception {
        String uri = base + "song.mp3";
        Audio467538 screen = open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AudioService player = AppHost.service(AudioService.class);

        // Group 12 downloads the track without starting playback, as the assertions below show.
        menu(screen, 0, 12);
        assertTrue(AppHost.runUntil(() -> cache.isCached(uri), 10000));
        File file = new File(cache.getPath(uri));
        assertEquals(SONG.length, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertFalse(player.isPlaying());

        // A plain tap on the cached row must play it from its file.
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppHost.runUntil(() -> player.isPlaying(), 5000));
        assertFalse(player.isStreaming());

        // Group 19 must delete the file and return the item's status to READY.
        menu(screen, 0, 19);
        assertTrue(AppHost.runUntil(() -> !file.exists() && !cache.isCached(uri), 5000));
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        Audio467538 screen = open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);

        menu(screen, 0, 12);
        // Waits until the server has flushed the first half and the cache reports DOWNLOADING, so
        // the cancel hits a download that is already running.
        assertTrue(AppHost.runUntil(() -> slowSent.getCount() == 0 && cache.getItem(uri).status == CacheItem.Status.DOWNLOADING, 10000));
        // Group 13 is the cancel entry.
        menu(screen, 0, 13);
        // A condition that is already true with 0 ms delivers the cancel intent and idles the
        // looper once, before the server is released.
        AppHost.runUntil(() -> true, 0);
        // Lets the server send the rest; the cancelled download must still end without a file.
        slowRelease.countDown();
        assertTrue(AppHost.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED, 10000));

        File file = new File(cache.getPath(uri));
        assertFalse(file.exists());
        // The .part file is removed as well, because UrlDownloader deletes it whenever the
        // download does not complete.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = base + "page.mp3";
        Audio467538 screen = open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);

        // The HTML answer must end in ERROR, and nothing may be written at the cached path.
        menu(screen, 0, 12);
        assertTrue(AppHost.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.ERROR, 10000));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void replayClearsTheSavedPosition() throws Exception {
        String uri = base + "song.mp3";
        Audio467538 screen = open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setPlaybackPosition(uri, 5000);

        // Group 18 is the replay entry.
        menu(screen, 0, 18);
        // Checked without running the looper, so the position is reset inside the menu call
        // itself.
        assertEquals(0, cache.getItem(uri).position);
    }

    /**
     * The section's old cache file is merged into audio_cache.dat and deleted; the merged map is
     * saved and comes back in a new start, with a download that was running queued again.
     */
    @Test
    public void oldCacheFileIsMergedSavedAndLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = base + "song.mp3";
        String other = base + "other.mp3";
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        // Builds a map in the section's old per-section file, pointing at a real file with saved
        // position 1234.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, song.getPath());
        old.setAvailable(uri, true);
        old.setStatus(uri, CacheItem.Status.DOWNLOADED);
        old.setPosition(uri, 1234);
        old.save(app, "Audio467538_cache.dat");

        open(uri, "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Waits until the old entry is merged and the old file has been deleted.
        assertTrue(AppHost.runUntil(() -> cache.isCached(uri) && !app.getFileStreamPath("Audio467538_cache.dat").exists(), 5000));
        assertEquals(1234, cache.getItem(uri).position);

        // A DOWNLOADING item is added only to check how it comes back after a restart.
        cache.setStatus(other, CacheItem.Status.DOWNLOADING);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(AppHost.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000));

        // open clears the static maps and AppHost.start drops the running services, so a new cache
        // service loads from disk.
        open(uri, "remote");
        AudioCacheService restarted = AppHost.service(AudioCacheService.class);
        assertNotSame(cache, restarted);
        assertTrue(AppHost.runUntil(() -> restarted.isTracked(other), 5000));
        // A download that was running when saved comes back as QUEUED.
        assertEquals(CacheItem.Status.QUEUED, restarted.getItem(other).status);
        assertTrue(restarted.isCached(uri));
        assertEquals(song.getPath(), restarted.getPath(uri));
        assertEquals(1234, restarted.getItem(uri).position);
    }

    /** A change made after the saver wrote the map, but before its SAVED came back, is saved next time. */
    @Test
    public void changeDuringASaveIsSavedNextTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(base + "song.mp3", "remote");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Lets the cache finish loading before the test edits the map.
        AppHost.run(300);
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        cache.setStatus(first, CacheItem.Status.ERROR);
        // Called directly, without AppHost, so the save intent stays queued for the saver.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        // The saver writes on its own thread; its SAVED waits for the main looper, run only by AppHost
        AppHost.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Polls for up to 250 rounds of 20 ms, 5 s, until the written file holds the first change.
        for (int i = 0; i < 250 && !saved(first); i++) {
            Thread.sleep(20);
        }
        assertTrue(saved(first));
        // This change comes after the write, but before the saver's SAVED is handled.
        cache.setStatus(second, CacheItem.Status.ERROR);
        Thread.sleep(5);
        // Only now does the main looper run, so SAVED arrives after the second change.
        AppHost.run(100);

        // ONLY_IF_CHANGED must still write, because the second change has not been saved yet.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 0);
        assertTrue(AppHost.runUntil(() -> saved(second), 5000));
    }

    private static boolean saved(String uri) {
        try {
            // Reads the saved map back from disk each time it is called.
            return AudioCacheMap.load(RuntimeEnvironment.getApplication(), "audio_cache.dat").isTracked(uri);
        } catch (java.io.IOException e) {
            // A file that is missing or cannot be read counts as not saved yet.
            return false;
        }
    }

    /** A request without any extras is answered with an error, not a crash of the downloader. */
    @Test
    public void downloadWithoutExtrasReportsAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Also makes a new broadcast manager before the receiver below is registered.
        AppHost.start();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        // An intent filter matches only when it lists every category of the intent, so DEFAULT is
        // needed for the downloader's error broadcast to reach it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Starts the downloader with no extras at all.
        app.startService(new Intent(app, FileDownloader.class));
        assertTrue(AppHost.runUntil(() -> !errors.isEmpty(), 5000));
        // The reported message must equal the invalid-parameters string resource.
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(0));
    }

    /**
     * Opens the section with a saved playlist of (uri, source) pairs, as its manager would find it.
     */
    static Audio467538 open(String... tracks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray items = new JSONArray();
        // Reads the arguments in pairs: tracks[i] is the uri and tracks[i + 1] is the source, so
        // the titles are "Track 0", "Track 2" and so on.
        for (int i = 0; i < tracks.length; i += 2) {
            items.put(new JSONObject().put("uri", tracks[i]).put("title", "Track " + i).put("source", tracks[i + 1]));
        }
        // State Stopped and currentIndex -1 mean that nothing is playing when the screen opens.
        JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("playlistId", "Audio467538/playlist_895526_702461_467538").put("ownerClass", Audio467538.class.getName())
                .put("fileResId", R.array.Audio467538_track_files).put("titleResId", R.array.Audio467538_track_titles)
                .put("descriptionResId", R.array.Audio467538_track_descriptions).put("trackTypeResId", R.array.Audio467538_track_types)
                .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("state", "Stopped").put("currentIndex", -1)
                .put("items", items);
        // Mode 0 is private mode, which replaces the playlist file of an earlier test.
        try (OutputStream out = app.openFileOutput("Audio467538_playlist.json", 0)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
        // The maps live in a static that outlives a test
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio467538_cache.dat", null);
        // Started only after the static maps are cleared, so the new services begin without those
        // maps.
        AppHost.start();
        Audio467538 screen = Robolectric.buildActivity(Audio467538.class).setup().get();
        // Waits until the list shows one row per pair and the shared cache map has loaded.
        assertTrue(AppHost.runUntil(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == tracks.length / 2
                && AudioCacheService.getCache("audio_cache.dat") != null, 5000));
        return screen;
    }

    /** Picks the entry of a group from a row's context menu, as the window does on a long press. */
    static void menu(Audio467538 screen, int position, int group) {
        RecyclerView list = screen.recyclerView;
        // Measures and lays the list out at 1080 by 1920, so view holders exist for its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the row's registered context-menu listener, as a long press
        // would.
        row.itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screen must report the entry as handled; only the first entry of the group
                // is picked.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        // Reached only when no entry of the row's menu has that group.
        fail("No context menu entry of group " + group);
    }
}
