/*
 * Saves one registered cache map to its file on an IntentService worker and reports the outcome by
 * local broadcast. The map must already be registered in AudioCacheService under the requested
 * file name; without it the answer is ERROR and the file is left alone. The notification builder
 * here is shared with AudioCacheUpdater, which enters the foreground with it too.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME in AudioCacheService to that app-private file and
 * answers SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.lagusitinurhaliza.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's foreground services show while they write. */
    static Notification notification(Context context) {
        // Posts on the "audio_cache" channel; on Android 8 and later the notification shows only
        // if that channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before the request is queued meets the system's deadline for a
        // service launched with startForegroundService.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starting from ERROR makes a missing map and a failed write give the same answer.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
