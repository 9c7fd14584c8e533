/*
 * Drives the four section playlist managers by starting them as services with action intents, and
 * checks the results through their local broadcasts and the STATUS value each keeps in
 * SharedPreferences. One receiver, registered before each test and removed after it, listens for
 * every section's five broadcast actions and queues them in heard. next() runs AppHost until
 * something arrives and turns the oldest broadcast into a short "KIND STATUS" string. The sections
 * differ only in their class names and static getter and setter names, so each test loops over
 * SECTIONS. Files written in the app's files dir carry over between the steps of a test.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The four playlist managers, driven by intent and heard through their local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot, so class and action names can be appended straight onto it.
     */
    private static final String PKG = "com.evrodex.thebestthingieveridid.mp3.jklg.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * These are the last segments of the broadcast actions, and they are the "KIND" part that
     * next() returns.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /** A section's manager with the static hooks its screen calls. */
    private static final class Section {
        final String name;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final BiFunction<Context, String, Intent> loadAnyAge;

        Section(String name, Consumer<Playlist> set, Supplier<Playlist> get, BiFunction<Context, String, Intent> loadAnyAge) {
            this.name = name;
            this.set = set;
            this.get = get;
            this.loadAnyAge = loadAnyAge;
        }

        /**
         * For example "com.evrodex.thebestthingieveridid.mp3.jklg.Audio467538.PlaylistManager.",
         * which is followed by "action.X" for commands or "broadcast.Y" for results.
         */
        String prefix() {
            return PKG + name + ".PlaylistManager.";
        }
    }

    /**
     * Audio467557 exposes setPlaylist/getPlaylist instead of
     * setCurrentPlaylist/getCurrentPlaylist. The method references hide that difference from the
     * tests.
     */
    private static final Section[] SECTIONS = {
        new Section("Audio467493", Audio467493_PlaylistManager::setCurrentPlaylist, Audio467493_PlaylistManager::getCurrentPlaylist,
                Audio467493_PlaylistManager::createLoadIntent),
        new Section("Audio467538", Audio467538_PlaylistManager::setCurrentPlaylist, Audio467538_PlaylistManager::getCurrentPlaylist,
                Audio467538_PlaylistManager::createLoadIntent),
        new Section("Audio467553", Audio467553_PlaylistManager::setCurrentPlaylist, Audio467553_PlaylistManager::getCurrentPlaylist,
                Audio467553_PlaylistManager::createLoadIntent),
        new Section("Audio467557", Audio467557_PlaylistManager::setPlaylist, Audio467557_PlaylistManager::getPlaylist,
                Audio467557_PlaylistManager::createLoadIntent),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * LocalBroadcastManager delivers on the main looper, so this list fills only while AppHost
     * runs. next() takes entries from the front, oldest first.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        IntentFilter filter = new IntentFilter();
        for (Section s : SECTIONS) {
            for (String b : BROADCASTS) {
                filter.addAction(s.prefix() + "broadcast." + b);
            }
        }
        // A broadcast is matched only when all of its categories are in the filter, so this lets
        // intents that carry CATEGORY_DEFAULT through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The next broadcast as "KIND STATUS", the status extra only when there is one. */
    private String next() throws Exception {
        // The loop gives up after 500 rounds of run(10) and stops as soon as one broadcast is
        // queued, so a missing broadcast fails the assert below instead of hanging.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            AppHost.run(10);
        }
        assertFalse("no broadcast", heard.isEmpty());
        Intent intent = heard.remove(0);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND", and "...broadcast.PLAYLIST_SAVED" with no status gives
        // just "PLAYLIST_SAVED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private String status(Section s) {
        // The preferences file name is the section prefix without its trailing dot, and 0 is
        // MODE_PRIVATE. The result is null until the manager first writes STATUS.
        return app.getSharedPreferences(PKG + s.name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private void awaitStatus(Section s, String status) throws Exception {
        // The expected value is the receiver of equals, so a STATUS that is still null just keeps
        // the loop polling.
        for (int i = 0; i < 500 && !status.equals(status(s)); i++) {
            AppHost.run(10);
        }
        assertEquals(status, status(s));
    }

    private Intent intent(Section s, String action, String filename) throws Exception {
        // An explicit intent for the section's "<name>_PlaylistManager" class. The filename extra
        // may be null, as it is for CANCEL.
        return new Intent(s.prefix() + "action." + action, null, app, Class.forName(PKG + s.name + "_PlaylistManager"))
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** EXPAND of a placeholder with the section's four arrays, then save, as its screen sends it. */
    private Intent expandIntent(Section s, String filename) throws Exception {
        // The section's current playlist is reset to a fresh placeholder, so every expand starts
        // from the same path whatever earlier steps left there.
        s.set.accept(placeholder(s));
        Intent intent = intent(s, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // This builds the keys FILES_RES_ID, TITLES_RES_ID and so on from resources such as
            // "Audio467538_track_files". getIdentifier returns 0 when no such array exists.
            intent.putExtra(EXTRA + extra[0] + "_RES_ID", app.getResources().getIdentifier(s.name + "_track_" + extra[1], "array", app.getPackageName()));
        }
        return intent;
    }

    private Playlist placeholder(Section s) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // For example "Audio467538/playlist_test". This is the same path that the Expander calls
        // in PlaylistTest use.
        builder.path = s.name + "/playlist_test";
        return builder.build();
    }

    private void setTimestamp(String filename, long timestamp) throws Exception {
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the "timestamp" field is replaced, and the rest of the saved JSON is written back
        // unchanged, so the freshness checks can be tested with real content.
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the rows the RecyclerView has currently laid out as children are read, not every
        // adapter item, so callers first run AppHost to let binding happen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** A named pipe in the files dir: whoever opens it waits until the other end is opened. */
    private File pipe(String name) throws Exception {
        File file = app.getFileStreamPath(name);
        file.getParentFile().mkdirs();
        // This needs the host's mkfifo and fails if the file already exists, which is why the
        // cancel test deletes its pipes after each section.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private static FutureTask<String> inBackground(Callable<String> job) {
        FutureTask<String> task = new FutureTask<>(job);
        Thread thread = new Thread(task);
        // A daemon thread left blocked opening a pipe cannot keep the JVM alive after the tests
        // end.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    @Test
    public void sectionScreenFillsFromItsManager() throws Exception {
        List<String> tracks = Arrays.asList("Tone A (440 Hz)", "Tone B (554 Hz)", "Tone E (659 Hz)");
        ActivityController<Audio467538> first = Robolectric.buildActivity(Audio467538.class).setup();
        // On a first launch there is no saved file, so the screen's load reports NOT_FOUND. It
        // then expands the section's arrays and saves them.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());
        assertEquals("PLAYLIST_EXPANDED", next());
        assertEquals("PLAYLIST_SAVED", next());
        // Gives the screen time to bind its rows after the expand broadcast before they are read.
        AppHost.run(100);
        assertEquals(tracks, rows(first.get()));
        assertTrue(app.getFileStreamPath("Audio467538_playlist.json").exists());
        // Destroying the screen triggers one more save, and that save is what the second launch
        // below loads.
        first.pause().stop().destroy();
        assertEquals("PLAYLIST_SAVED", next());

        ActivityController<Audio467538> second = Robolectric.buildActivity(Audio467538.class).setup();
        assertEquals("PLAYLIST_LOADED", next());
        AppHost.run(100);
        assertEquals(tracks, rows(second.get()));
        second.pause().stop().destroy(); // its receivers stay with the process-wide LocalBroadcastManager otherwise
    }

    @Test
    public void managersLoadOnlyAFreshFile() throws Exception {
        // One hour in milliseconds, 3,600,000.
        long hour = 3600000L;
        for (Section s : SECTIONS) {
            String file = s.name + "_playlist.json";
            app.startService(intent(s, "LOAD", file));
            assertEquals(s.name, "PLAYLIST_NOT_LOADED NOT_FOUND", next());
            assertEquals("NOT_FOUND", status(s));

            AudioService player = AppHost.service(AudioService.class);
            // The player is given the placeholder first, so the assert below shows that expanding
            // passes the expanded tracks on to it.
            player.setPlaylist(placeholder(s));
            app.startService(expandIntent(s, file));
            assertEquals(s.name, "PLAYLIST_EXPANDED", next());
            assertEquals(s.name, "PLAYLIST_SAVED", next());
            assertEquals("SAVED", status(s));
            Playlist expanded = s.get.get();
            assertFalse(expanded.sameTracks(placeholder(s)));
            assertTrue(s.name + ": the player gets the expanded tracks", player.getPlaylist().sameTracks(expanded));

            app.startService(intent(s, "LOAD", file));
            assertEquals(s.name, "PLAYLIST_LOADED", next());
            assertEquals("FRESH", status(s));
            // The loaded playlist must be a new object that has the same tracks, not the expanded
            // instance reused.
            assertTrue(s.get.get() != expanded && s.get.get().sameTracks(expanded));

            // A file 25 hours old and one stamped an hour in the future are both rejected as
            // STALE, so the manager accepts neither a day-old file nor one from the future.
            for (long timestamp : new long[] {System.currentTimeMillis() - 25 * hour, System.currentTimeMillis() + hour}) {
                setTimestamp(file, timestamp);
                app.startService(intent(s, "LOAD", file));
                assertEquals(s.name, "PLAYLIST_NOT_LOADED STALE", next());
                assertEquals("STALE", status(s));
            }
            // The load intent built by the manager's own factory skips the age check, so the
            // future-stamped file from the last loop step loads.
            app.startService(s.loadAnyAge.apply(app, file));
            assertEquals(s.name + " loads a file of any age", "PLAYLIST_LOADED", next());

            // Content that does not parse gives ERROR_LOADING rather than NOT_FOUND, because the
            // file exists.
            Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            app.startService(intent(s, "LOAD", file));
            assertEquals(s.name, "PLAYLIST_NOT_LOADED ERROR_LOADING", next());
        }
    }

    @Test
    public void cancelStopsRunningWorkButNotASave() throws Exception {
        for (Section s : SECTIONS) {
            // Opening a pipe blocks until a writer opens it, so the manager's load stays stuck in
            // LOADING long enough for CANCEL to arrive while it runs.
            File loading = pipe("loading.json");
            app.startService(intent(s, "LOAD", loading.getName()));
            awaitStatus(s, "LOADING");
            app.startService(intent(s, "CANCEL", null));
            AppHost.run(20);
            // Opening the write end releases the blocked read. The manager then finds the cancel
            // and reports it through the ERROR broadcast instead of loading the empty playlist
            // written here.
            inBackground(() -> {
                try (FileOutputStream out = new FileOutputStream(loading)) {
                    out.write("{\"timestamp\":0,\"items\":[]}".getBytes(StandardCharsets.UTF_8));
                }
                return null;
            });
            assertEquals(s.name, "ERROR CANCELLED_LOADING", next());
            assertEquals(s.name, "CANCELLED_LOADING", status(s));

            File saving = pipe("saving.json");
            // A one-track playlist whose file name "kept.wav" can be looked for in the saved
            // output.
            s.set.accept(new Playlist.Expander(s.name + "/playlist_test", "playlist_test")
                    .expand(new String[] {"kept.wav"}, new String[] {"Kept"}, new String[] {""}, new String[] {"asset"}).build());
            // Saving to a pipe blocks at open until the reader below opens it, which holds the
            // status at SAVING while CANCEL is sent.
            app.startService(intent(s, "SAVE", saving.getName()));
            awaitStatus(s, "SAVING");
            app.startService(intent(s, "CANCEL", null));
            AppHost.run(20);
            FutureTask<String> written = inBackground(() -> {
                try (InputStream in = new BufferedInputStream(new FileInputStream(saving))) { // FileInputStream.readAllBytes seeks
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
            assertEquals(s.name, "PLAYLIST_SAVED", next());
            assertEquals("SAVED", status(s));
            // The save completes with the playlist's content despite the cancel, so a cancel never
            // cuts a save short.
            assertTrue(written.get(10, TimeUnit.SECONDS).contains("kept.wav"));
            // Removing both pipes lets the next section's mkfifo succeed, since mkfifo fails on an
            // existing file.
            loading.delete();
            saving.delete();
        }
    }
}
