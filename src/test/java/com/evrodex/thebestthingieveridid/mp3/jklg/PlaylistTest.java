/*
 * Tests the Playlist model against its Loader, its Expander and AudioItem. Playlists are saved and
 * loaded through JSON files, navigation is checked under each repeat and shuffle mode, M3U entries
 * are expanded from a loopback JDK HttpServer, an expand is cancelled from another thread, and an
 * AudioItem is sent through a parcelled Bundle. The helpers build playlists the way the managers
 * do, with each file name reused as its title and description. The server field is shared with the
 * helpers and stopped after every test that started one.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evrodex.thebestthingieveridid.mp3.jklg.Playlist.PlaylistTrigger;
import com.evrodex.thebestthingieveridid.mp3.jklg.Playlist.RepeatMode;
import com.evrodex.thebestthingieveridid.mp3.jklg.Playlist.ShuffleMode;

/** Playlist, its Loader and Expander, and AudioItem. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Expands the four arrays as a manager does; the types name the files' sources. */
    private static Playlist expand(String[] files, String... types) {
        // Each file name is also passed as the title and the description, so an item's title falls
        // back to its file name unless M3U data supplies one.
        return new Playlist.Expander("Audio467538/playlist_test", "playlist_test").expand(files, files, files, types).build();
    }

    /** n tracks t0.wav, t1.wav ... */
    private static Playlist tracks(int n, ShuffleMode shuffle) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            // Sources cycle asset, remote, live: t0 is asset, t1 remote, t2 live, t3 asset again.
            types[i] = (i % 3 == 0) ? "asset" : (i % 3 == 1) ? "remote" : "live";
        }
        Playlist p = expand(files, types);
        p.shuffleMode = shuffle;
        p.repeatMode = RepeatMode.OFF;
        return p;
    }

    /** Item indexes visited by automatic advances from no track. */
    private static List<Integer> playOrder(Playlist p) {
        List<Integer> seen = new ArrayList<>();
        // -1 means no current track, so the first automatic advance picks the first track in play
        // order.
        p.setCurrentIndex(-1);
        // One advance per track, so with repeat OFF each index is recorded once in the order it is
        // played.
        for (int i = 0; i < p.size(); i++) {
            p.advance(PlaylistTrigger.AUTOMATIC);
            seen.add(p.currentIndex());
        }
        return seen;
    }

    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist p = tracks(3, ShuffleMode.SHUFFLE);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.state = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(2);
        p.itemAt(1).artist = "Artist";
        p.itemAt(1).extra = "1999";
        // Taken before the save, so the saved timestamp can be checked to fall between this time
        // and the moment after it is read.
        long before = System.currentTimeMillis();
        new Playlist.Loader(p).save(context, "p.json");

        Playlist.Loader loader = new Playlist.Loader();
        // prepare opens the file and reads its timestamp before load builds the playlist. The
        // missing-file case at the end shows it throws FileNotFoundException.
        loader.prepare(context, "p.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist q = loader.load(context);
        assertTrue(q.isSamePlaylist(p) && q.sameTracks(p));
        assertEquals(p.folder, q.folder);
        assertEquals(2, q.currentIndex());
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, q.state);
        for (int i = 0; i < 3; i++) {
            assertEquals(p.itemAt(i).source, q.itemAt(i).source);
        }
        assertEquals("Artist", q.itemAt(1).artist);
        assertEquals("1999", q.itemAt(1).extra);

        // A cancel stops a prepared load; a save goes on.
        Playlist.Loader cancelled = new Playlist.Loader();
        cancelled.prepare(context, "p.json");
        cancelled.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
        // A cancel set between prepare and load makes load return null.
        assertNull(cancelled.load(context));
        Playlist.Loader saver = new Playlist.Loader(p);
        // The same cancel mode on a saver is ignored, and the file is still written in full.
        saver.cancelMode = Playlist.Loader.CancelMode.CANCELLED;
        saver.save(context, "p2.json");
        Playlist.Loader again = new Playlist.Loader();
        again.prepare(context, "p2.json");
        assertTrue(again.load(context).sameTracks(p));

        try {
            new Playlist.Loader().prepare(context, "missing.json");
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND from this
        }
    }

    @Test
    public void navigationFollowsRepeatAndShuffleModes() {
        Playlist p = tracks(3, ShuffleMode.SEQUENTIAL);
        assertEquals(Arrays.asList(0, 1, 2), playOrder(p));
        // Under OFF, a manual advance at the last track stays on it. The previous() call below
        // likewise stays on track 0.
        p.advance(PlaylistTrigger.MANUAL);
        assertEquals("OFF stops after the last track", 2, p.currentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.currentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track ends by itself. A manual advance still moves on to
        // the next track.
        p.advance(PlaylistTrigger.AUTOMATIC);
        assertEquals("ONE_TRACK repeats when a track ends", 1, p.currentIndex());
        p.advance(PlaylistTrigger.MANUAL);
        assertEquals(2, p.currentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.advance(PlaylistTrigger.AUTOMATIC);
        assertEquals("ALL_TRACKS wraps", 0, p.currentIndex());
        // Under ALL_TRACKS, previous from track 0 wraps round to the last track, 2.
        p.previous();
        assertEquals(2, p.currentIndex());

        // An index past the end (3 for three tracks) is stored as -1, so there is no current item.
        p.setCurrentIndex(3);
        assertEquals(-1, p.currentIndex());
        assertNull(p.currentItem());
        assertNull(p.itemAt(-1));
        assertNull(p.uriAt(3));
        assertFalse(p.isSamePlaylist(null));

        Playlist s = tracks(6, ShuffleMode.SHUFFLE);
        List<Integer> order = playOrder(s);
        assertEquals("every track once", new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        // With OFF, an automatic advance after the last shuffled track stays on it.
        s.advance(PlaylistTrigger.AUTOMATIC);
        assertEquals(order.get(5), (Integer) s.currentIndex());
        for (int i = 4; i >= 0; i--) {
            s.previous();
            assertEquals("previous walks back the shuffle order", order.get(i), (Integer) s.currentIndex());
        }
        s.repeatMode = RepeatMode.ALL_TRACKS;
        s.setCurrentIndex(order.get(5));
        // Under ALL_TRACKS the shuffle order wraps from its last entry back to its first.
        s.advance(PlaylistTrigger.AUTOMATIC);
        assertEquals(order.get(0), (Integer) s.currentIndex());
        boolean reordered = false;
        // A random order can come out as 0..5 by chance (1 in 720 for six tracks), so up to 20
        // reshuffles are tried before the test concludes that shuffle() never reorders.
        for (int i = 0; i < 20 && !reordered; i++) {
            s.shuffle();
            reordered = !playOrder(s).equals(Arrays.asList(0, 1, 2, 3, 4, 5));
        }
        assertTrue("shuffle() makes a new order", reordered);
    }

    @Test
    public void expanderTurnsM3uEntriesIntoTheirTracks() throws Exception {
        String base = startServer();
        // The M3U text covers several cases. "#EXTINF:-1,Radio Host - Live Show" is split into
        // artist and title at " - ", and its -1 duration makes the entry LIVE. A relative
        // "song.mp3" resolves against /list/. The blank line yields no item. "plain.mp3", which
        // has no EXTINF, keeps its file name as its title.
        serve("/list/radio.m3u", 200, "#EXTM3U\n#EXTINF:-1,Radio Host - Live Show\n" + base + "/live\n"
                + "#EXTINF:3,Band - Song\nsong.mp3\n\nplain.mp3\n");
        serve("/missing.m3u", 404, "");

        // The asset "tones.m3u" expands into tone1.wav and tone2.wav, and each resulting item
        // takes the M3U's name as its description.
        Playlist p = expand(new String[] {"tones.m3u", base + "/list/radio.m3u", "tone3.wav"}, "m3u", "m3u", "asset");
        List<String> got = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.itemAt(i);
            got.add(item.uri + "|" + item.title + "|" + item.artist + "|" + item.source);
        }
        assertEquals(Arrays.asList(
                "tone1.wav|Tone A (440 Hz)|null|ASSET",
                "tone2.wav|Tone B (554 Hz)|null|ASSET",
                base + "/live|Live Show|Radio Host|LIVE",
                base + "/list/song.mp3|Song|Band|REMOTE",
                base + "/list/plain.mp3|plain.mp3|null|REMOTE",
                "tone3.wav|tone3.wav|null|ASSET"), got);
        assertEquals("tones.m3u", p.itemAt(0).description);

        // A 404 gives no entries, and the helper's build() then returns null instead of an empty
        // playlist.
        assertNull("an unreadable M3U gives no playlist", expand(new String[] {base + "/missing.m3u"}, "m3u"));
    }

    @Test
    public void expanderCancelFromAnotherThreadStopsIt() throws Exception {
        String base = startServer();
        // requested proves the expander is already blocked inside the HTTP fetch before cancel()
        // is called, and release lets the server answer only after that.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the server thread still sees
                // the interruption.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        String[] files = {base + "/slow.m3u", "tone3.wav"};
        Playlist.Expander expander = new Playlist.Expander("Audio467538/playlist_test", "playlist_test");
        FutureTask<Playlist.Builder> task = new FutureTask<>(() -> expander.expand(files, files, files, new String[] {"m3u", "asset"}));
        Thread worker = new Thread(task);
        worker.setDaemon(true);
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        expander.cancel();
        release.countDown();
        Playlist p = task.get(10, TimeUnit.SECONDS).build();
        assertTrue(expander.isCancelled());
        // After the cancel, neither the slow M3U's entries nor the later "tone3.wav" are added, so
        // the built playlist is empty.
        assertEquals(0, p.size());
    }

    @Test
    public void audioItemComparesNullSafelyAndSurvivesTheInstanceStateBundle() {
        AudioItem a = new AudioItem("http://example.invalid/x.mp3", "X", "desc", AudioItem.Source.LIVE);
        a.artist = "A";
        a.album = "B";
        a.extra = "2001";
        // isSameTrack treats a null on either side as different, including when both sides are
        // null.
        assertFalse(AudioItem.isSameTrack(null, null));
        assertFalse(AudioItem.isSameTrack(a, null));
        assertFalse(AudioItem.isSameTrack(null, a));

        Bundle out = new Bundle();
        out.putParcelable("GettingTrackInfo", a);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The Bundle goes through a real Parcel, and AudioItem's class loader is given so the
        // Bundle can rebuild the parcelable when it is read.
        Bundle in = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem b = in.getParcelable("GettingTrackInfo");
        assertTrue(AudioItem.isSameTrack(a, b));
        assertEquals(Arrays.asList("desc", "A", "B", "2001"), Arrays.asList(b.description, b.artist, b.album, b.extra));
        // The LIVE source passed to the constructor survives the parcel round trip and still
        // reports isLive().
        assertTrue(b.source.isLive());
    }
}
