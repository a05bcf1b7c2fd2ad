/*
 * Gives a bundled asset's byte range to a MediaMetadataRetriever so the shared tag-reading task
 * can read its metadata.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset. */
class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener, Runnable onFailure) {
        super(listener, onFailure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        // The offset and length pick the asset's slice of the opened file; the descriptor is
        // closed even when setDataSource throws.
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
