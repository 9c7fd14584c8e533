package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context from the app's start for the helpers that get no Context
 * (CachePrefs, NetworkChecker, AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
