/*
 * Holds one track's cache state: its status in the download and playback cycle, the downloaded
 * file's path, the pinned flag and saved progress; empty() gives a fresh record at NONE.
 */
package com.cynelor.lagusitinurhaliza;

/** The cache's record of one track, keyed by the track's URI. */
class CacheItem {
    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Set while the downloaded file is there. */
    boolean pinned;
    String filePath;
    CacheStatus status = CacheStatus.NONE;
    /** The stored playback progress in milliseconds. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
