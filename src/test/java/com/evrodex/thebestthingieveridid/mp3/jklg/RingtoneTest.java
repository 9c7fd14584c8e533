/*
 * Checks that picking ringtone, notification or alarm from a section's context menu copies the
 * bundled track into the matching public folder, inserts it into MediaStore and makes it the
 * system default of that type, and that a live stream is refused. setUp mounts storage, grants
 * write permission and registers MediaStoreHost before any screen opens. open starts the section
 * and records the action of each local broadcast the ringtone service sends back, so a test waits
 * on the size of replies. MediaStoreHost ids are 1-based positions in its rows, which is how a
 * default URI leads back to the inserted row.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, notification and alarm sounds set from a section's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the two reply actions, RINGTONE_SET and ERROR, that the receiver registered in
     * open listens for.
     */
    private static final String REPLY = CacheTest.P + "SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they arrived; runUntil conditions poll its size, so one reply is
     * expected per menu pick.
     */
    private final List<String> replies = new ArrayList<>();
    private MediaStoreHost media;

    @Before
    public void setUp() {
        // The service writes into the public external directories, so storage must read as mounted
        // before it runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStore's authority is "media", so the app's inserts land in this provider and its
        // rows can be read back directly.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.freshBroadcasts();
    }

    /** Opens the section with these tracks and listens for the service's replies. */
    private Audio467538 open(String... tracks) throws Exception {
        Audio467538 screen = CacheTest.open(tracks);
        IntentFilter filter = new IntentFilter(REPLY + "RINGTONE_SET");
        filter.addAction(REPLY + "ERROR");
        // An intent only matches if every one of its categories is in the filter, so replies
        // carrying CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        return screen;
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() throws Exception {
        Audio467538 screen = open("tone3.wav", "asset");
        byte[] tone;
        // The expected bytes are read straight from the asset, to compare with the copy the
        // service writes.
        try (InputStream in = app.getAssets().open("Audio467538/tone3.wav")) {
            tone = in.readAllBytes();
        }
        // Parallel arrays: index i holds the type, the public directory and the MediaStore flag
        // for menu group i + 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // The lambda below needs an effectively final value; i changes each pass, n does not.
            int n = i + 1;
            // Context menu groups 1, 2 and 3
            CacheTest.menu(screen, 0, i + 1);
            // Each pick adds exactly one reply, so after the second pick the wait is for two
            // replies; the directory name labels a failure.
            assertTrue(dirs[i], AppHost.runUntil(() -> replies.size() == n, 5000));
            assertEquals(REPLY + "RINGTONE_SET", replies.get(i));

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone3.wav");
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Ids are 1-based row positions: a default URI ending in /3 reads rows.get(2).
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Only the flag of this type is true; for i = 1, IS_NOTIFICATION is true and
            // IS_RINGTONE and IS_ALARM are false.
            for (int f = 0; f < 3; f++) {
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
        }
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Audio467538 screen = open("http://localhost/live", "live");
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

        CacheTest.menu(screen, 0, 2);
        // The condition never holds, so this only runs the app for 300 ms to let the refusal
        // happen.
        AppHost.runUntil(() -> false, 300);
        // Group 2 is the notification entry, so the refusal text is built with the
        // notification_sound name.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // A refusal sends no reply, inserts no row and leaves the current default as it was.
        assertTrue(replies.isEmpty());
        assertTrue(media.rows.isEmpty());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Plays the system's MediaStore: keeps the inserted rows and gives their type. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Inserted values in insert order; a row's id is its index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding, so the first insert answers with id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type comes from the stored row; an id outside 1..rows.size() throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Delete, query and update change nothing; the tests read rows from the list instead.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
