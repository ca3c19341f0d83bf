/*
 * Reads the user's playback settings from the default shared preferences. getPlayerType turns the
 * stored name back into a PlayerType by comparing it with each value's name.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The PlayerType named by the "player_type" setting; STREAM when unset or unknown.
     */
    static PlayerType getPlayerType(Context context) {
        // STREAM's name is the default, so an unset setting matches STREAM in the loop.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Compares names in a loop instead of calling valueOf, so an unknown stored name falls
        // through to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
