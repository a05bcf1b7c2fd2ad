/*
 * Gives the player type for a context; the context is never read, so the answer is always STREAM.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;

final class PodcastPreferences {
    /** This app has one player type: it streams or plays the playlist's tracks itself. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
