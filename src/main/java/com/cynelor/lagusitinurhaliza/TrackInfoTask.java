package com.cynelor.lagusitinurhaliza;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup. The result reaches the listener on the main thread: the file's tags,
 * or null without tags; a lookup that fails runs onFailure instead.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    static final Object FAILED = new Object();

    private final TrackInfoListener listener;
    final Runnable onFailure;

    TrackInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    /** Sets the retriever's source, for readTags. */
    abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return FAILED;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == FAILED) {
            onFailure.run();
        } else {
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}
