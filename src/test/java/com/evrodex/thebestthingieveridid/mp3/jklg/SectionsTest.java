/*
 * Runs the same four checks on sections 467493 and 467557. The parameterized runner makes one
 * instance per entry of sections() and passes the section name, which start turns into an activity
 * class of this package. Starting the screen, opening track info, tagging assets and serving a
 * live stream all use TrackInfoTest's helpers, and tearDown calls TrackInfoTest.finish so started
 * screens are destroyed, DataSource is reset and a server, if the test made one, is stopped.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The short sections 467493 and 467557: list, play and track info, run the same way on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        // "{0}" names each run after its section.
        return Arrays.asList(new Object[] { "Audio467493" }, new Object[] { "Audio467557" });
    }

    private final String section;
    /**
     * Set only by the network test; finish skips a null server.
     */
    private TrackInfoTest.StatusServer server;

    public SectionsTest(String section) {
        this.section = section;
    }

    @After
    public void tearDown() {
        TrackInfoTest.finish(this.server);
    }

    private Activity start(int rows) throws Exception {
        // "Audio467493" becomes the package name plus ".Audio467493".
        String name = getClass().getPackage().getName() + "." + this.section;
        return TrackInfoTest.startSection(Class.forName(name).asSubclass(Activity.class), rows);
    }

    private static String title(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** No saved playlist: LOAD answers NOT_LOADED, the screen asks for EXPAND, and the expanded list is saved. */
    @Test
    public void fillsFromItsManager() throws Exception {
        Activity activity = start(2);

        // The title array is looked up by name, for example Audio467557_track_titles, and its
        // element 1 must be the second row's title.
        assertEquals(activity.getResources().getStringArray(activity.getResources().getIdentifier(
                this.section + "_track_titles", "array", activity.getPackageName()))[1], title(activity, 1));
        // The expanded list is saved as the section name plus "_playlist.json" in the app's files
        // directory.
        assertTrue(activity.getFileStreamPath(this.section + "_playlist.json").exists());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Each source reports 3000 ms, long enough to still be playing after the 300 ms run below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = start(2);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 1 is tapped rather than row 0, so the check below shows the tapped track is the one
        // that plays.
        list.getChildAt(1).performClick();
        AppHost.run(300);

        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(title(activity, 1), service.getPlaylist().currentItem().title);
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        Activity activity = start(2);
        // Tags are tied to the asset's offset, so the screen reading this asset gets them.
        TrackInfoTest.tagAsset(activity, this.section + "/tone1.wav");

        // A progress dialog shows first while the tags are read.
        assertTrue(TrackInfoTest.openTrackInfo(activity, 0) instanceof ProgressDialog);
        Dialog info = TrackInfoTest.awaitResult(activity);

        assertTrue(info.isShowing());
        assertEquals(title(activity, 0), TrackInfoTest.text(info, R.id.title_text));
        assertEquals("Test Artist", TrackInfoTest.text(info, R.id.artist_text));
        assertEquals("Test Album", TrackInfoTest.text(info, R.id.album_text));
        assertEquals("2001", TrackInfoTest.text(info, R.id.year_text));
        // A local track has no server status, so that section is hidden and text gives null.
        assertNull(TrackInfoTest.text(info, R.id.shoutcast_text));
    }

    /** A live stream without a network: no request, no dialog 2, a toast. */
    @Test
    public void trackInfoWithoutNetworkToasts() throws Exception {
        this.server = new TrackInfoTest.StatusServer();
        // One live track pointing at the loopback server, so the screen starts with exactly one
        // row.
        TrackInfoTest.savePlaylist(this.section, this.server.streamUrl(), "Radio", "live");
        Activity activity = start(1);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        TrackInfoTest.openTrackInfo(activity, 0);

        assertNull(TrackInfoTest.awaitResult(activity));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Zero hits shows no status request was sent at all.
        assertEquals(0, this.server.hits.get());
    }
}
