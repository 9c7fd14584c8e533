/*
 * Reads the stored player type from the default preferences, falling back to STREAM when none is
 * stored.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * User preferences, read through the application context.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());

        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
