/*
 * Marks one track as downloaded in a named cache file, writes the file at once, and answers by
 * local broadcast. A map not yet registered is loaded from disk, or started empty when the file
 * doesn't exist, and then registered so later readers share it. The answer always carries KEY; on
 * success it also carries PATH, the autoplay flag and any autoplay PendingIntent it was given, so
 * a receiver can go on to play the file.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, which is not the current one, that KEY was
 * downloaded to PATH, and answers SAVED with the autoplay extras it was given, or ERROR.
 * It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.lagusitinurhaliza.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // The answer stays ERROR unless the write succeeds, so an IOException from loading or
        // saving leaves it ERROR.
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCacheMap(fileName, map);
            }
            // Path, pinned flag and DOWNLOADED together make isCached true; when this map is the
            // one downloadedFile reads, it then returns this path while the file exists.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
            answer.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            answer.putExtra(PREFIX + "extra.PATH", path);
            answer.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                answer.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
