/*
 * Drives the launcher and the section screens 467538 and 467553 with taps, long presses and menu
 * items, checking titles, rows, sharing, playback, modes, refresh, context menus and recreation.
 * open starts the app's services through AppHost, builds and sets up the activity, records its
 * controller in opened and waits until the list has laid-out rows. tearDown takes every recorded
 * screen through pause, stop and destroy, then waits until the playlist manager neither loads,
 * saves nor expands, so work left by one test does not run into the next. Helpers read rows,
 * toolbar items and the context-menu dialog the same way for both sections.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The launcher and the two full section screens, 467538 and 467553, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SectionScreenTest {
    /**
     * Package prefix; the mode preferences file is P + "AudioActivity".
     */
    private static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.";

    /**
     * Every screen a test opened, in order, for tearDown to destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so a started
        // track is still playing when assertions run.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Closes the screens, whose receivers stay with the process-wide LocalBroadcastManager otherwise. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        // The manager reports its work through static checks on the application, so the wait does
        // not depend on any destroyed screen.
        await(() -> !Audio467538_PlaylistManager.isLoadingOrExpanding(app) && !Audio467538_PlaylistManager.isSavingOrExpanding(app));
    }

    /** Starts a screen on the host and waits until its rows are laid out. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        AppHost.start();
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        opened.add(controller);
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Rows are laid out asynchronously after setup; the tests read them only through
        // getChildAt, so at least one must exist first.
        await(() -> recycler.getChildCount() > 0);
        return controller;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Waits through AppHost.runUntil with a 5000 ms limit; callers that need the outcome
        // assert the condition again, as play does.
        AppHost.runUntil(condition, 5000);
    }

    private static View row(Activity activity, int position) {
        // getChildAt indexes laid-out children, which match adapter positions only while the list
        // is scrolled to the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps a row and waits until the service plays it. */
    private static void play(Activity activity, int position) throws Exception {
        row(activity, position).performClick();
        await(() -> AppHost.service(AudioService.class).isPlaying());
        assertTrue(AppHost.service(AudioService.class).isPlaying());
    }

    private static MenuItem optionsItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String share(Activity activity) {
        // clickMenuItem returns true only when the item was handled; the share item starts the
        // SEND intent directly.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and gives the titles of the context menu it shows. */
    private static List<String> contextMenu(Activity activity, int position) {
        assertTrue(row(activity, position).performLongClick());
        // The context menu shows as an AlertDialog whose list adapter holds the MenuItems, so
        // titles are read in display order.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static List<String> strings(Activity activity, int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) {
            list.add(activity.getString(id));
        }
        return list;
    }

    @Test
    public void launcherListsTheSectionsAndOpensEach() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.sections);
        // Launcher order: position i must show titles[i] and start sections[i].
        Class<?>[] sections = {Audio467493.class, Audio467538.class, Audio467553.class, Audio467557.class};
        List<String> titles = strings(main, R.string.Audio467493_activity_title, R.string.Audio467538_activity_title,
                R.string.Audio467553_activity_title, R.string.Audio467557_activity_title);
        assertEquals(sections.length, list.getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(titles.get(i), list.getAdapter().getItem(i));
            // No view is passed; the id is the position, as the list handler receives it.
            list.performItemClick(null, i, i);
            assertEquals(sections[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void screenOpensWithItsTitleAndTracksAndUpGoesToTheLauncher() throws Exception {
        opens(Audio467538.class, R.string.Audio467538_activity_title, "Tone A (440 Hz)", "Tone B (554 Hz)", "Tone E (659 Hz)");
        opens(Audio467553.class, R.string.Audio467553_activity_title, "Tone C (523 Hz)", "Tone G (784 Hz)");
    }

    private void opens(Class<? extends Activity> cls, int title, String... tracks) throws Exception {
        Activity activity = open(cls).get();
        assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(tracks), rowTitles(activity));
        // Up starts MainActivity and finishes this screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() throws Exception {
        menu(Audio467538.class, "Tone A (440 Hz)");
        menu(Audio467553.class, "Tone C (523 Hz)");
    }

    private void menu(Class<? extends Activity> cls, String firstTrack) throws Exception {
        Activity activity = open(cls).get();
        // With nothing played yet the share text names the app itself.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share(activity));

        play(activity, 0);
        // Once a track plays, the share text names that track.
        assertEquals(activity.getString(R.string.listening_to, firstTrack), share(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AudioService service = AppHost.service(AudioService.class);
        // Stopping happens in the service after the click returns, so its state is awaited before
        // the check.
        await(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatModesPersistAndTheMenuAndIndicatorsFollow() throws Exception {
        modes(Audio467538.class);
        modes(Audio467553.class);
    }

    private void modes(Class<? extends Activity> cls) throws Exception {
        ActivityController<? extends Activity> controller = open(cls);
        SharedPreferences prefs = controller.get().getSharedPreferences(P + "AudioActivity", 0);
        // Cleared first so the values read back come only from the two clicks below; mode 0 is
        // MODE_PRIVATE.
        prefs.edit().clear().commit();
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // A recreated screen must restore both checkmarks and indicators from the saved
        // preferences; the 100 ms run lets it do so.
        Activity activity = controller.recreate().get();
        AppHost.run(100);
        assertTrue(optionsItem(activity, R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsItem(activity, R.id.repeat_mode_single).isChecked());
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Single-track repeat shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Both modes on: both indicators take the active colour.
        assertNotNull(shuffle.getColorFilter());
        // Equal colour filters show both indicators share the active colour.
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // With shuffle off the two indicators no longer share a filter, while repeat stays on.
        assertNotEquals(shuffle.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void refreshShowsItsSpinnerWhileTheManagerExpands() throws Exception {
        Activity activity = open(Audio467538.class).get();
        MenuItem refresh = optionsItem(activity, R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's expanded action view is its spinner, open while the manager expands
        // and collapsed once it is done.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertFalse(refresh.isActionViewExpanded());
        // After the refresh the screen still shows its three tracks.
        assertEquals(3, rowTitles(activity).size());

        // A section without an expandable entry has nothing to refresh.
        assertNull(optionsItem(open(Audio467553.class).get(), R.id.refresh));
    }

    @Test
    public void longPressShowsTheContextMenuWithTheEntriesThatFitTheRow() throws Exception {
        Activity activity = open(Audio467553.class).get();
        // Row 0 playing gets pause, stop and replay after the five shared entries; idle row 1 gets
        // only play.
        play(activity, 0);
        List<String> entries = strings(activity, R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share);
        List<String> expected = new ArrayList<>(entries);
        expected.addAll(strings(activity, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_replay));
        assertEquals(expected, contextMenu(activity, 0));
        expected = new ArrayList<>(entries);
        expected.add(activity.getString(R.string.audio_context_menu_play));
        assertEquals(expected, contextMenu(activity, 1));

        // A remote track (from a saved playlist that 467538 loads) also offers the cache entries.
        Playlist.Builder builder = new Playlist.Builder(activity).withResources(activity, R.array.Audio467538_track_files,
                R.array.Audio467538_track_titles, R.array.Audio467538_track_descriptions, R.array.Audio467538_track_types);
        // Path and ownerClass tie the saved file to 467538, which loads it instead of its bundled
        // list.
        builder.path = "Audio467538/playlist_895526_702461_467538";
        builder.ownerClass = Audio467538.class.getName();
        Playlist saved = builder.build();
        // Item 1 becomes remote, so row 1 ("Tone E (659 Hz)") should also offer download, cancel
        // and delete entries.
        saved.itemAt(1).source = AudioItem.Source.REMOTE;
        new Playlist.Loader(saved).save(activity, "Audio467538_playlist.json");
        activity = open(Audio467538.class).get();
        assertEquals(Arrays.asList("Tones playlist", "Tone E (659 Hz)"), rowTitles(activity));
        expected = new ArrayList<>(entries);
        expected.addAll(strings(activity, R.string.audio_context_menu_play, R.string.audio_context_menu_replay,
                R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_delete_download));
        assertEquals(expected, contextMenu(activity, 1));
    }

    @Test
    public void statusTextAndTrackInfoDialogSurviveRecreation() throws Exception {
        recreation(Audio467538.class, "Tone A (440 Hz)");
        recreation(Audio467553.class, "Tone C (523 Hz)");
    }

    private void recreation(Class<? extends Activity> cls, String firstTrack) throws Exception {
        ActivityController<? extends Activity> controller = open(cls);
        Activity activity = controller.get();
        play(activity, 0);
        assertEquals(firstTrack, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        contextMenu(activity, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Track info is the first entry of every context menu built above.
        shadowOf(menu).clickOnItem(0); // Track info
        // The info dialog appears only after its loading finishes; until then the latest dialog
        // has no title_text.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(firstTrack, ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        activity = controller.recreate().get();
        AppHost.run(100);
        assertEquals(firstTrack, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Android shows an open managed dialog again after recreation (onCreateDialog, then
        // onPrepareDialog); Robolectric's ShadowActivity keeps dialogs itself, so this does it.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance showing the same title proves it was rebuilt for the new screen,
        // not carried over.
        assertNotEquals(info, restored);
        assertEquals(firstTrack, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }
}
