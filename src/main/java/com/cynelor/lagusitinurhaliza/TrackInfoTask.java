/*
 * Base for background lookups whose result type is Object, so a shared FAILED marker can travel
 * beside real results. TagTask handles the tag case: subclasses only set the retriever's source,
 * and the task reads the tags, releases the retriever and reports.
 */
package com.cynelor.lagusitinurhaliza;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info lookup: a lookup that fails runs onFailure on the main thread. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Compared by identity; as a bare Object it can never equal a real result.
     */
    static final Object FAILED = new Object();

    final Runnable onFailure;

    TrackInfoTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    /**
     * Reads a file's tags. They reach the listener on the main thread, or null without tags.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P> {
        private final TrackInfoListener listener;

        TagTask(TrackInfoListener listener, Runnable onFailure) {
            super(onFailure);
            this.listener = listener;
        }

        /** Sets the retriever's source. */
        abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected Object doInBackground(P... sources) {
            // One retriever per run, released in finally whether or not reading succeeded; an
            // error on release is swallowed.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is used; an empty argument array throws inside the try and
                // is reported as a failure.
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
                // A null TrackInfo, meaning no tags, is passed on as null, which keeps it distinct
                // from a failure.
                listener.onTrackInfo((TrackInfo) result);
            }
        }
    }
}
