/*
 * Callback pair for a station status lookup: a parsed result, or a numeric status for a URL.
 */
package com.cynelor.lagusitinurhaliza;

/** Hears the outcome of a live stream's status lookup. */
interface PlaylistListener {
    void onPlaylistResult(PlaylistResult result);

    /** -1: the status page can't be read; -3: the station can't be reached. */
    void onPlaylistStatus(String url, int status);
}
