package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the files dir and stores the map with
 * AudioCacheService.putCache before it reports LOADED. Every result echoes the request's extras,
 * so MERGE_AND_DELETE reaches the receiver.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evrodex.thebestthingieveridid.mp3.jklg.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evrodex.thebestthingieveridid.mp3.jklg.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
