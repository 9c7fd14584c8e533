/*
 * Drives two sections' screens through taps on their list rows and clicks on the transport
 * buttons, then checks AudioService's state and the controls' text and visibility. Each test first
 * registers the track length with ShadowMediaPlayer, then starts AppHost, then builds the screen
 * and waits for its list to fill. After each tap or click, AppHost delivers the intents that were
 * started. advance moves Robolectric's main-looper clock so playback, completion and the screen
 * timers fire. The last test checks TimeFormatter on its own.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the sections' tracks through their screens and AudioService, with MediaPlayer's media
 * info registered here: every track lasts 10 s (1 s where tracks must end) and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Ten seconds, so the total time reads "0:10" and the seek bar's maximum equals this value.
     */
    private static final int LENGTH = 10_000;

    /**
     * Set by open and read by tapRow, click and text, so each test must call open first.
     */
    private Activity screen;

    @Test
    public void playingARowShowsItInTheControls() throws Exception {
        open(Audio467538.class, 3); // tones.m3u expands to Tone A and Tone B, then Tone E
        // Row 1 is the second entry of the expanded playlist, Tone B.
        tapRow(1);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone B (554 Hz)", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 10000 ms is 10 s, which gives 0 minutes and 10 seconds, so "0:10".
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseHoldsAndBlinksThePositionAndPlayResumesIt() throws Exception {
        // This section's playlist has two rows, and row 0 is Tone C.
        open(Audio467553.class, 2);
        tapRow(0);
        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        AudioService service = AppHost.service(AudioService.class);
        // Plays for 2 s so the held position is past zero and a restart would show.
        advance(2000);
        click(R.id.pause);
        int held = service.getPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is sampled at 600 ms and again 500 ms later, and the two samples must
        // differ while paused, so the time field blinks.
        advance(600);
        int blink = time.getVisibility();
        advance(500);
        assertNotEquals(blink, time.getVisibility());
        // The position must not move while paused, even though the clock ran on for 1.1 s.
        assertEquals(held, service.getPosition());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(1000);
        assertTrue(service.getPosition() >= held + 1000); // resumed, not restarted
        assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        open(Audio467538.class, 3);
        tapRow(0);
        // Next from row 0 moves to index 1, Tone B, and keeps playing.
        click(R.id.next);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals("Tone B (554 Hz)", service.getCurrentItem().title);
        assertEquals("Tone B (554 Hz)", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Previous returns to index 0.
        click(R.id.prev);
        assertEquals("Tone A (440 Hz)", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().currentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeksAndThePositionFollows() throws Exception {
        open(Audio467538.class, 3);
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 4000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        AppHost.run(20); // the player completes the seek on the main looper
        int position = AppHost.service(AudioService.class).getPosition();
        // The upper bound leaves room for the real time spent in AppHost.run before the position
        // is read.
        assertTrue(position >= 4000 && position < 4500);
        assertEquals("0:04", text(R.id.time_current));
        advance(2000); // the position reports, one a second, go on from there
        // 4000 plus 2000 ms of playback is about 6000, so the range 5000 to 7000 allows for a
        // missed or extra report.
        assertTrue(bar.getProgress() > 5000 && bar.getProgress() < 7000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    /** The repeat button cycles OFF, ONE_TRACK and ALL_TRACKS. */
    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() throws Exception {
        // The tracks last 1 s here, so each advance of 1.5 s takes the track past its end.
        open(Audio467538.class, 3, 1000);
        AudioService service = AppHost.service(AudioService.class);
        tapRow(0);
        advance(1500);
        // With repeat OFF, the end of row 0 moves on to row 1, Tone B.
        assertEquals("Tone B (554 Hz)", text(R.id.track_title));
        tapRow(2);
        advance(1500);
        // The end of the last row, row 2, stops playback when repeat is OFF.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(1);
        advance(1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // With ONE_TRACK, row 1 ends and plays again, so the index stays 1.
        assertEquals(1, service.getPlaylist().currentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        advance(1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // With ALL_TRACKS, the end of the last row wraps round to row 0, Tone A.
        assertEquals("Tone A (440 Hz)", text(R.id.track_title));
    }

    @Test
    public void timeFormatterWritesMinutesAndSeconds() {
        // A negative time is treated as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 9999 ms is cut to 9 whole seconds, not rounded up, so the result is "0:09".
        assertEquals("0:09", TimeFormatter.format(9_999));
        assertEquals("1:00", TimeFormatter.format(60_000));
        // 3725000 ms is 3725 s, which is 62 minutes and 5 seconds; minutes are not carried into
        // hours.
        assertEquals("62:05", TimeFormatter.format(3_725_000));
    }

    /** Builds the screen after the host is up and waits until its playlist fills the list. */
    private void open(Class<? extends Activity> cls, int tracks) throws Exception {
        open(cls, tracks, LENGTH);
    }

    private void open(Class<? extends Activity> cls, int tracks, int length) throws Exception {
        // Must be registered before the screen is built, so that every data source the player
        // opens reports this length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(length, 0));
        // Must run before the activity is built, so the activity's bindService calls receive the
        // services' binders.
        AppHost.start();
        screen = Robolectric.buildActivity(cls).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits at most 100 rounds of about 100 ms each, roughly 10 s, until the list has at least
        // the expected number of rows.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < tracks); i++) {
            AppHost.run(100);
        }
        // The count must match exactly, so a list with more rows than expected also fails.
        assertEquals(tracks, list.getAdapter().getItemCount());
    }

    private void tapRow(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row must already be laid out; otherwise no view holder exists for it.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Delivers the intents the tap started and lets the service answer on the main looper.
        AppHost.run(100);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppHost.run(100);
    }

    /** Moves the clock on, so playback, completion and the timers run. */
    private static void advance(long millis) throws Exception {
        // Moves the looper's clock forward, so delayed runnables such as position updates,
        // completion and the blink timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Then delivers any service intents those runnables started.
        AppHost.run(20);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
