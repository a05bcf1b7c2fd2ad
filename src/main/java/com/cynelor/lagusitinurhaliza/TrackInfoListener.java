/*
 * Receives the result of a tag lookup; TagTask calls it on the main thread.
 */
package com.cynelor.lagusitinurhaliza;

interface TrackInfoListener {
    /** Null when the file has no tags. */
    void onTrackInfo(TrackInfo trackInfo);
}
