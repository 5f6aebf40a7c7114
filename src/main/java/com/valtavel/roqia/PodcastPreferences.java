/*
 * Reads the chosen player type from the app's default shared preferences by matching the stored
 * string against PlayerType constant names.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type named by the default shared preference "player_type"; STREAM when it is
     * absent or names no PlayerType.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            // The match is exact and case-sensitive, so a stored name that differs in case from
            // every constant matches nothing and falls through to STREAM.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
