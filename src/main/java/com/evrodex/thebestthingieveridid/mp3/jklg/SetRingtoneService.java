/*
 * Handles each intent on the IntentService's worker thread, in a fixed order: copy writes the
 * track into the public folder for the sound type, addSound registers that file and returns its
 * content uri, and onHandleIntent makes that uri the default. Exactly one local broadcast goes out
 * per intent, whatever step fails.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public folder of its sound type, adds it to the MediaStore and makes it
 * the default ringtone, notification or alarm sound. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.evrodex.thebestthingieveridid.mp3.jklg.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        // The type picks both the target folder in copy and the ringtone, notification and alarm
        // flags in addSound.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless copy, addSound and setActualDefaultRingtoneUri all finish; a missing
        // AUDIO_ITEM extra ends here too, as a NullPointerException inside the try.
        String result = "ERROR";
        try {
            File file = copy(item, intent.getStringExtra(P + "AUDIO_FOLDER"), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(file, item.title, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the try, so listeners hear back on failure as well as success.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    // The source is the bundled asset, or the downloaded copy of a remote track
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isLocal()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        }
        else {
            // Uses the cache service's map when getCache returns one, otherwise reads the map from
            // the same file.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache == null) {
                cache = AudioCacheMap.load(this, "audio_cache.dat");
            }
            if (!cache.isCached(item.uri)) {
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            }
            in = new FileInputStream(cache.getPath(item.uri));
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        // Notification and alarm get their own folders; any other type, ringtone included, goes to
        // Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // The result is ignored; if the folder can't be made, FileOutputStream throws and the
        // reply is ERROR.
        dir.mkdirs();
        // A file of the same name is overwritten.
        File file = new File(dir, name);
        // Both streams are closed even when a read or write throws.
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = src.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Uri addSound(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // Chooses the internal or external audio table from the file's path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A sound set before from the same file is replaced, not listed twice
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        // The MIME type is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        // A null uri becomes an IOException, so onHandleIntent replies ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }
}
