/*
 * Fetches one URL per request on IntentService's single worker thread, writing into a .part file
 * beside TO_PATH and renaming it into place only when the transfer completes. Each step is sent as
 * a local broadcast that copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request, so a
 * receiver can tell which download it concerns. Cancels are shared through the static cancelTimes
 * map: onStartCommand records a cancel time on the main thread, and the worker checks it before
 * each buffer it writes. A request stops only if its TIMESTAMP is not later than the cancel's.
 * Failures delete the partial file and send ERROR with a message.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR to AudioCacheService by local broadcast. A CANCEL
 * action stops the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, broadcast and extra name is built from this prefix, so senders and receivers
     * must use the same string.
     */
    private static final String PREFIX = "com.example.lagusitinurhaliza.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Progress goes out once at least this many bytes have arrived since the last report, or when
     * the count reaches the announced length.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The time of the latest cancel request of each URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Created in onCreate, so every broadcast made from onHandleIntent has it.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because the worker is busy with the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP is stamped now, so it covers every request for that
                // URI already made. Entries are only ever put, so each cancel keeps applying to
                // any later-handled request stamped at or before it.
                cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued for the worker; onHandleIntent drops it on sight.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a request stamped 1000 is stopped by a cancel stamped 1000 or 1500, but not by one
     * stamped 900.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent broadcast(String what, Intent request) {
        // The action is the prefix, then FileDownloader.broadcast., then what, e.g. the DOWNLOADED
        // broadcast.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            intent.putExtra(PREFIX + "extra." + extra, request.getStringExtra(PREFIX + "extra." + extra));
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast("ERROR", request);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents reach the worker too, after onStartCommand has recorded them, and need no
        // download.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        // Without TIMESTAMP the request is stamped when the worker reaches it, so only cancels
        // made after that moment stop it.
        long requestTime = request.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        if (fromUri == null || toPath == null) {
            sendError(request, "Nothing to download");
            return;
        }
        // Sent before connecting, so a failed connection shows up as DOWNLOADING followed by
        // ERROR.
        broadcaster.sendBroadcast(broadcast("DOWNLOADING", request));
        File target = new File(toPath);
        // Data goes to a sibling .part file, so TO_PATH never holds a half-written download; it
        // appears only through the rename.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code becomes an ERROR carrying the status code
            // and message.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", which is what the
            // unacceptable list is matched against; a missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(request, "Unacceptable content type " + mimeType);
                return;
            }
            // -1 when the server sends no length; then done never equals total and progress is
            // reported only in steps.
            long total = connection.getContentLengthLong();
            // Creates the target's folders so the .part file can be opened in them.
            target.getParentFile().mkdirs();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the copy within one 8192-byte
                    // buffer.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with 200000 bytes and full 8192-byte reads, reports go out at
                    // 65536, 131072, 196608 and 200000.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        Intent progress = broadcast("PROGRESS", request);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // Checked again after the streams close, since the loop ends the same way on a break
            // as at end of data; this is what tells the two apart.
            if (isCancelled(fromUri, requestTime)) {
                part.delete();
                broadcaster.sendBroadcast(broadcast("CANCELLED", request));
                return;
            }
            // A failed rename becomes an IOException so the catch below deletes the part and
            // reports ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            Intent downloaded = broadcast("DOWNLOADED", request);
            // AUTOPLAY and AUTOPLAY_INTENT are passed on only with DOWNLOADED, for the receiver to
            // act on once the file is in place.
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            broadcaster.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Reached by connection, read, write and rename failures alike; the message is the
            // exception's toString.
            part.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every exit, including the early returns for a bad status or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
