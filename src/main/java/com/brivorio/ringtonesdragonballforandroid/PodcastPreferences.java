/*
 * Reads player settings from the app's private shared-preferences file; the class keeps no state
 * and cannot be instantiated.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.Context;

/**
 * The stored player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.brivorio.ringtonesdragonballforandroid.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
