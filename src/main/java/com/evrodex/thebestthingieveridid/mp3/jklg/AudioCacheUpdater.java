/*
 * Records that a downloaded track is now in the cache, working off the main thread as an
 * IntentService. onStartCommand first calls AudioCacheSaver.showForeground, then the base class
 * queues the intent for onHandleIntent. onHandleIntent gets the cache map for the named file from
 * AudioCacheService's in-memory store, loads it from disk, or starts an empty one. It then updates
 * the record for KEY, saves the map and stores it back. It always finishes with a local broadcast
 * whose action ends in SAVED or ERROR.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in another cache file (AUDIO_CACHE_FILENAME) that KEY was downloaded to PATH, and saves
 * that file. The results echo the request's extras, so AUTOPLAY and AUTOPLAY_INTENT reach the
 * receiver.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The name passed to IntentService names its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start request, before the base class queues the
        // intent.
        AudioCacheSaver.showForeground(this, 0x0ACE0002);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.KEY");
        // This stays ERROR unless every step up to and including putCache completes.
        String result = "ERROR";
        try {
            // The in-memory copy is preferred, so earlier unsaved changes made through it are
            // kept.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts a fresh map rather than failing
                    // the update.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            // The map is put in the store only after save returns, so the shared copy is replaced
            // only once the file write succeeded.
            AudioCacheService.putCache(fileName, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure leaves the result as ERROR, and the broadcast below is
            // still sent.
            e.printStackTrace();
        }
        // The action is the broadcast prefix plus SAVED or ERROR. putExtras copies every extra of
        // the request, so receivers get KEY, PATH and the autoplay extras back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
