/*
 * Supplies TagTask's data-source step: a downloaded copy found through
 * AudioCacheMap.downloadedFile is read as a local path; otherwise the URI is opened remotely with
 * no extra headers.
 */
package com.cynelor.lagusitinurhaliza;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track's file: the downloaded one when the cache holds it, else its URL. */
class FileInfoTask extends TrackInfoTask.TagTask<String> {
    FileInfoTask(TrackInfoListener listener, Runnable onFailure) {
        super(listener, onFailure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        String file = AudioCacheMap.downloadedFile(uri);
        if (file != null) {
            retriever.setDataSource(file);
        } else {
            retriever.setDataSource(uri, new HashMap<String, String>());
        }
    }
}
