package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The offline cache settings, read from the default preferences of the application.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext());
    }

    static boolean isCacheEnabled() {
        return prefs().getBoolean("cache_enabled", true);
    }

    // Queued downloads that did not finish are started again
    static boolean isAutoDownload() {
        return prefs().getBoolean("auto_download", true);
    }
}
