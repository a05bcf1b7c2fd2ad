/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, its asset
 * folder and the sound type from extras, then copies the audio into the public folder for that
 * type. It then inserts a media-store row and makes the row's URI the system default. Each step
 * runs only if the one before it succeeded, and every handled intent ends in a single local
 * broadcast built from one intent object.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset from its folder, the downloaded file when the audio cache
 * holds it, else the remote file) into the shared storage folder for the sound type, registers it
 * with the media store and makes it the default sound of that type. It answers RINGTONE_SET, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cynelor.lagusitinurhaliza.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Picks the source in a fixed order. An asset is opened under the folder when one is given, so
     * folder "songs" and uri "a.mp3" give "songs/a.mp3". Otherwise the cached download is used
     * when the cache map has one, and failing that a network stream is opened on the URI. The
     * caller closes the stream.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        String file = AudioCacheMap.downloadedFile(item.uri);
        return file != null ? new FileInputStream(file) : new URL(item.uri).openStream();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and any type other than alarm or
        // notification also goes to the ringtones folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The answer starts as a success; the catch block only rewrites its action and adds a
        // message, so a success URI is never mixed with an error.
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // The mkdirs result is not checked; a folder that still does not exist makes the
            // FileOutputStream below throw, which leads to ERROR.
            target.getParentFile().mkdirs();
            // Try-with-resources closes both streams even when the copy throws; the copy moves up
            // to 8192 bytes per read until end of stream.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true, and the row is never
            // marked as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The content URI is chosen from the file's path; a null insert is turned into an
            // IOException so that it takes the ERROR path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }
            // The default changes only after both the copy and the insert have succeeded, so a
            // failure earlier never repoints it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            answer.setAction(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set_sound) + ": " + e.getMessage());
        }
        // LocalBroadcastManager delivers only within this process; the early return for a null
        // intent sends nothing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
