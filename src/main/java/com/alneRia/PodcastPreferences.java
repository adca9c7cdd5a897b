/*
 * Reads the player type, stored by name in private shared preferences, defaulting to STREAM; a
 * stored name with no matching constant makes valueOf throw.
 */
package com.alneRia;

import android.content.Context;

/**
 * The app's audio settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.alneRia.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
