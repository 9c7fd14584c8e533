/*
 * Saves, on the IntentService's worker thread, the AudioCacheMap that AudioCacheService holds
 * under the FILENAME extra to that file in the files dir. It then sends a local SAVED or ERROR
 * broadcast that carries the request's extras. Each start first moves the service into the
 * foreground.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService stored under FILENAME to that file in the files dir.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start reaches the foreground at once. The
     * channel is the one AudioCacheService creates.
     */
    static void showForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification id is fixed, so repeated starts update one notification rather than
        // adding more.
        showForeground(this, 0x0ACE0001);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // A null map means nothing is written and ERROR is reported.
        if (map != null) {
            try {
                // An IOException here leaves the previous file whole, because save writes a
                // temporary file and renames it.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The echoed extras let the receiver match the result to its file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
