/*
 * Tests the track info dialogs of section 467538 and holds helpers SectionsTest reuses.
 * startSection starts the app's services and a screen, records its controller in STARTED and waits
 * until the list has the expected rows; for live tracks a test first runs StatusServer on a
 * loopback port and writes a one-track saved playlist pointing at it. openTrackInfo long-presses a
 * row and picks Track info, and awaitResult runs the app until progress dialog 3 is dropped, then
 * returns result dialog 2. finish runs after each test, destroying started screens, stopping the
 * server and resetting the DataSource transform that tagAsset installs. The last test calls
 * TrackMetadataFetcher directly to check the codes it reports for failed status pages.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info of section 467538, opened from a row's context menu, and the status-page rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Per liveStreamShowsItsServerStatus, 5 is the listeners, 10 the peak, 100 the maximum and 128
     * the bitrate; the song after the sixth comma keeps its own comma and &amp; shows as &.
     */
    static final String STATUS_LINE = "<html><body>5,1,10,100,7,128,Song, with comma &amp; more</body></html>";

    /** A SHOUTcast-like loopback server: /7.html answers a browser with status/page, others get audio. */
    static final class StatusServer {
        final HttpServer http;
        /**
         * Counts only /7.html requests; other paths are not counted.
         */
        final AtomicInteger hits = new AtomicInteger();
        /**
         * Lets a held request go on; stop counts it down too, so no handler waits out the full
         * five seconds at shutdown.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile because tests set these while the handler reads them on the server's own
         * thread.
         */
        volatile int status = 200;
        volatile String page = STATUS_LINE;
        volatile boolean hold;

        StatusServer() throws Exception {
            // Port 0 takes any free port; backlog 0 keeps the system default.
            this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            this.http.createContext("/", ex -> {
                // A missing User-Agent becomes the string "null", so it counts as not a browser.
                boolean browser = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")).contains("Mozilla");
                if (!"/7.html".equals(ex.getRequestURI().getPath())) {
                    // -1 means no response body.
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                this.hits.incrementAndGet();
                try {
                    if (this.hold) {
                        // Waits at most five seconds; an interruption just lets the request go on.
                        this.release.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                // Only a browser gets the configured page and status; any other client gets "ICY
                // audio" with 200.
                byte[] body = (browser ? this.page : "ICY audio").getBytes("UTF-8");
                ex.sendResponseHeaders(browser ? this.status : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            this.http.start();
        }

        String streamUrl() {
            // Path /stream itself answers 404; only /7.html on the same host and port is served.
            return "http://" + this.http.getAddress().getHostString() + ":" + this.http.getAddress().getPort() + "/stream";
        }

        void stop() {
            // Releasing first frees a held handler, so stop(0) does not stop a server still
            // blocked in a request.
            this.release.countDown();
            this.http.stop(0);
        }
    }

    /**
     * Static so the static startSection can record screens; finish clears it after each test.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();
    private StatusServer server;

    @After
    public void tearDown() {
        finish(this.server);
    }

    /** Destroys the screens a test started (their receivers outlive the test otherwise) and stops its server. */
    static void finish(StatusServer server) {
        for (ActivityController<?> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
        if (server != null) {
            server.stop();
        }
        // Drops the file descriptor transform tagAsset installs, so it does not carry into the
        // next test.
        DataSource.reset();
    }

    /** Writes the section's saved playlist (as its manager saves it) with one track, fresh for a day. */
    static void savePlaylist(String section, String uri, String title, String source) throws Exception {
        JSONObject item = new JSONObject().put("uri", uri).put("title", title).put("description", "About " + title)
                .put("source", source);
        // A timestamp of now makes the saved list count as recent; currentIndex -1 means no track
        // is selected.
        JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("playlistId", section + "/playlist_895526_702461_" + section.substring(5))
                .put("ownerClass", Audio467538.class.getPackage().getName() + "." + section)
                .put("fileResId", 0).put("titleResId", 0).put("descriptionResId", 0).put("trackTypeResId", 0)
                .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("state", "Stopped")
                .put("currentIndex", -1).put("items", new JSONArray().put(item));
        // The same file name the section's manager reads and writes.
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(section + "_playlist.json"))) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
    }

    /** Starts the screen with its services and waits until its manager has filled the list. */
    static <T extends Activity> T startSection(Class<T> cls, int rows) throws Exception {
        AppHost.start();
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        STARTED.add(controller);
        T activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // At most 100 rounds of 50 ms, ending early once the adapter is set and enough rows exist;
        // the count must then match exactly.
        for (int i = 0; i < 100 && ((list.getAdapter() == null) || (list.getChildCount() < rows)); i++) {
            AppHost.run(50);
        }
        assertEquals(rows, list.getChildCount());
        return activity;
    }

    /** Makes the tags of a bundled asset readable through MediaMetadataRetriever. */
    static void tagAsset(Activity activity, String path) throws Exception {
        // Every file descriptor source is keyed as "asset@" plus its offset, so an asset starting
        // at offset 1024 becomes "asset@1024" both here and when the app opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + activity.getAssets().openFd(path).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // 128000 bps shows as "128 kbps" in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
    }

    /** Long-presses a row and picks "Track info" from the context menu the row opens. */
    static Dialog openTrackInfo(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // The first ListView found under the dialog's decor view is the menu list.
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                // Entries are matched by label, not position, since the entries differ from row to
                // row.
                menu.performItemClick(null, i, 0);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no Track info item");
    }

    /**
     * Runs the app until the activity has dropped dialog 3, and gives its dialog 2 (null for none).
     * Robolectric's removeDialog forgets a dialog without dismissing it, so the records are read.
     */
    static Dialog awaitResult(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Same limit as startSection: at most 100 rounds of 50 ms.
        for (int i = 0; (i < 100) && (shadow.getDialogById(3) != null); i++) {
            AppHost.run(50);
        }
        assertNull(shadow.getDialogById(3));
        return shadow.getDialogById(2);
    }

    /** A visible text of dialog 2, or null when its section is hidden. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section gives null, which tests assert to show it is not shown.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * Depth-first, root before its children, children in order.
     */
    static <V extends View> List<V> find(View root, Class<V> cls) {
        List<V> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        for (int i = 0; (root instanceof ViewGroup) && (i < ((ViewGroup) root).getChildCount()); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
        }
        return found;
    }

    @Test
    public void localTrackShowsItsTags() throws Exception {
        Audio467538 activity = startSection(Audio467538.class, 3);
        tagAsset(activity, "Audio467538/tone1.wav");

        Dialog progress = openTrackInfo(activity, 0);
        assertTrue((progress instanceof ProgressDialog) && progress.isShowing());
        Dialog info = awaitResult(activity);

        assertTrue(info.isShowing());
        // A local track's tags are joined under its title, so the separate artist field stays
        // hidden.
        assertEquals("Tone A (440 Hz)\n\nTest Artist - Test Album - 2001", text(info, R.id.title_text));
        // The bitrate tag of 128000 ends the status text as 128 kbps.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("Placeholder tones listed in a bundled M3U", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        this.server = new StatusServer();
        savePlaylist("Audio467538", this.server.streamUrl(), "Radio", "live");
        Audio467538 activity = startSection(Audio467538.class, 1);

        openTrackInfo(activity, 0);
        Dialog info = awaitResult(activity);

        // The song from the status page follows the saved title, and the counts fill the status
        // section.
        assertEquals("Radio\n\nSong, with comma & more", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 of 100\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("About Radio", text(info, R.id.description_text));
        // One request served the whole dialog.
        assertEquals(1, this.server.hits.get());
    }

    @Test
    public void failedStreamIsRememberedAndNotAskedAgain() throws Exception {
        this.server = new StatusServer();
        // Browser requests now answer 500 with an error page.
        this.server.status = 500;
        this.server.page = "<html><body>Server error</body></html>";
        savePlaylist("Audio467538", this.server.streamUrl(), "Radio", "live");
        Audio467538 activity = startSection(Audio467538.class, 1);

        openTrackInfo(activity, 0);
        Dialog info = awaitResult(activity);
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The failing stream's URL is remembered, so the second open below shows the dialog with
        // no new request and hits stays at 1.
        assertEquals(this.server.streamUrl(), activity.lastBadHtml);
        info.dismiss();

        openTrackInfo(activity, 0);
        Dialog again = awaitResult(activity);
        assertTrue(again.isShowing());
        assertEquals("Radio", text(again, R.id.title_text));
        assertEquals(1, this.server.hits.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheRequest() throws Exception {
        this.server = new StatusServer();
        // The handler then waits on release, keeping the request open while the progress is
        // cancelled.
        this.server.hold = true;
        savePlaylist("Audio467538", this.server.streamUrl(), "Radio", "live");
        Audio467538 activity = startSection(Audio467538.class, 1);

        Dialog progress = openTrackInfo(activity, 0);
        // Read before cancelling, since the screen clears currentTask afterwards.
        AsyncLoader<?, ?, ?> task = activity.currentTask;
        progress.cancel();
        // Lets the held handler finish so the server thread is not left waiting.
        this.server.release.countDown();
        AppHost.run(500);

        assertTrue(task.isCancelled());
        assertNull(activity.currentTask);
        assertFalse(progress.isShowing());
        // A cancelled request creates no result dialog.
        assertNull(shadowOf(activity).getDialogById(2));
    }

    /** Android shows the open progress again in the new screen, whose playlist is still loading. */
    @Test
    public void requestPendingAcrossRecreationEndsInTheInfo() throws Exception {
        openTrackInfo(startSection(Audio467538.class, 3), 0);
        // The only started screen is recreated; showing dialog 3 replays the progress dialog as
        // Android would.
        Activity recreated = STARTED.get(0).recreate().get();
        recreated.showDialog(3);

        // The pending request still ends in dialog 2 for the first track.
        assertEquals("Tone A (440 Hz)", text(awaitResult(recreated), R.id.title_text));
    }

    /** Not a status page is -1 with its html, an HTTP error -3 with the error page; both end in empty(). */
    @Test
    public void statusPageFailuresReportTheirCode() throws Exception {
        this.server = new StatusServer();
        List<Object> calls = new ArrayList<>();
        TrackMetadataFetcher.Listener listener = new TrackMetadataFetcher.Listener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(code + ":" + html);
            }
        };
        this.server.page = "<html><body>Stream not found</body></html>";
        // A 200 answer whose body is not a status line reports -1 with the html, then empty().
        TrackMetadataFetcher.fetchStream(this.server.streamUrl(), listener);
        awaitCalls(calls, 2);
        // Browser requests now get 404 with the same page, reported as -3.
        this.server.status = 404;
        TrackMetadataFetcher.fetchStream(this.server.streamUrl(), listener);
        awaitCalls(calls, 4);

        assertEquals("-1:<html><body>Stream not found</body></html>", calls.get(0));
        // assertSame holds because empty() gives back one shared instance.
        assertSame(TrackMetadata.empty(), calls.get(1));
        assertEquals("-3:<html><body>Stream not found</body></html>", calls.get(2));
        assertSame(TrackMetadata.empty(), calls.get(3));
    }

    private static void awaitCalls(List<Object> calls, int count) throws Exception {
        // Up to 100 rounds of 50 ms, ending once the listener has made count calls.
        for (int i = 0; (i < 100) && (calls.size() < count); i++) {
            AppHost.run(50);
        }
        assertEquals(count, calls.size());
    }
}
