/*
 * doInBackground fetches the status page and returns either a parsed result or one of two markers.
 * onPostExecute, on the main thread, turns that into listener calls and, for I/O failures, the
 * failure action.
 */
package com.cynelor.lagusitinurhaliza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live station's status page, 7.html beside its stream's address. */
class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Marks a page that answered with a non-200 code or failed to parse; FAILED instead marks an
     * I/O error, and both are compared by identity.
     */
    private static final Object BAD_PAGE = new Object();

    private final PlaylistListener listener;
    /**
     * Written in the background and read in onPostExecute; AsyncTask orders the two, so no lock is
     * used.
     */
    private String url;

    StreamInfoTask(PlaylistListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stations answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return BAD_PAGE;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // The size is checked before each read, so reading stops once 64 KiB is reached,
                // and the page can run up to 4095 bytes past it.
                while (page.size() < 65536 && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            }
            PlaylistResult result = PlaylistResult.parse(page.toString("UTF-8"));
            // A page that PlaylistResult.parse rejects counts as bad, just like a non-200 answer.
            return result != null ? result : BAD_PAGE;
        } catch (IOException e) {
            // Timeouts, malformed addresses and network errors all end here, and the connection is
            // still disconnected in finally.
            return FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof PlaylistResult) {
            listener.onPlaylistResult((PlaylistResult) result);
        } else if (result == BAD_PAGE) {
            listener.onPlaylistStatus(url, -1);
            listener.onPlaylistResult(PlaylistResult.empty());
        } else {
            listener.onPlaylistStatus(url, -3);
            onFailure.run();
        }
    }
}
