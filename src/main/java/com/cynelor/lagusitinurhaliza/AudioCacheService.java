/*
 * Runs an Android service that keeps one current AudioCacheMap of audio items keyed by source URI,
 * and drives worker services that download files, save and load cache files, and record downloads
 * in other cache files. Requests arrive as onStartCommand actions or through the public
 * AudioCacheApi methods. Each worker reports back by local broadcast to one of four receivers
 * registered in onCreate. Those receivers update item status, the download count and the save and
 * load bookkeeping, then rebroadcast AudioCache events to the app. While any download is active
 * the service stays in the foreground with a progress notification; when the last one ends, the
 * map is saved if it changed since the last completed save.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods that take a key answer from currentCacheMap. When there is no map, such
 * as after onDestroy clears it, they fall back to an empty item, false or "" instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file the current map belongs to. It stays "" until switchCacheFile sets
     * it, and while it is "" startSaving refuses to write, so saveIfChanged does nothing. Each
     * download is tagged with this name, which is how the downloader receiver tells results for
     * this map from results for other files.
     */
    String currentFileName = "";

    /**
     * Assigned in onCreate. Every receiver below is registered on it and every outgoing AudioCache
     * event is sent through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Wall-clock milliseconds compared by hasChanged. Both start at 0, so nothing counts as
     * changed until a status change or a LOADED result moves lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs whose download began and has not yet been seen to end. It is null whenever empty: every
     * removal sets it back to null when the last URI leaves, and addDownloading recreates it, so
     * readers must check for null as isDownloading does.
     */
    private Set<String> downloadingNames;
    /**
     * Number of downloads holding the service in the foreground. download() raises it only when it
     * starts a download. A result for a tracked URI, or any result for the current cache file,
     * lowers it, and it is clamped at 0.
     */
    private int activeDownloads;

    /**
     * File name of the single save in flight, matched against each saver result; "" when none. It
     * is null until onCreate sets it, and a result is ignored then because equals(null) is false.
     */
    private String pendingSaveName;
    /**
     * Time the in-flight save was dispatched; copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long pendingSaveTime;
    /**
     * Name of a load to start once the in-flight save ends, whatever its outcome; "" when none.
     */
    private String pendingLoadName = "";

    /**
     * Obtained in onCreate. Progress updates are posted under the same id that startForeground
     * uses, so they replace the foreground notification rather than adding one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so text and progress set for one notification carry over to the next
     * unless overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onCreate registers
     * only when the field is null, and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the downloader's broadcasts for one URI. A result is applied to the current map when
     * its cache file name equals currentFileName or the map already holds the URI. A DOWNLOADED
     * result for another file is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isTargetCache = false;

            // Example: a download started while currentFileName was "" carries "" here. If the
            // name is still "", equals matches and the result counts as one for the current cache.
            String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isTargetCache = true;
            }

            if ("com.example.lagusitinurhaliza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // hasItem lets a result tagged for another cache file still update this map
                    // when the map holds the same URI.
                    if (isTargetCache || currentCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagusitinurhaliza.extra.TO_PATH");

                        currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // If download() already added the URI, the set keeps a single copy;
                        // otherwise the URI becomes tracked here.
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.example.lagusitinurhaliza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isTargetCache || currentCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagusitinurhaliza.extra.TO_PATH");

                        // Sets the flag that delete() clears once the local file is gone.
                        currentCacheMap.setFlag(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Autoplay and DOWNLOADED come from here only for results that match the
                        // current cache, or that no updater takes on below. Results for other
                        // caches carry the autoplay extras on to the updater, which announces them.
                        boolean forOtherCache = !isTargetCache && fileName != null && !fileName.isEmpty()
                            && toPath != null && !toPath.isEmpty();
                        if (!forOtherCache && intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // Computed before the URI is removed just below. Reading isDownloading
                        // after the removal would give false, and a tracked URI of another cache
                        // would never release its foreground slot.
                        boolean releaseForegroundService = (isTargetCache || isDownloading(fromUri));
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUri);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        if (!forOtherCache) broadcastDownloaded(fromUri, toPath);

                        if (releaseForegroundService) {
                            activeDownloads--;
                            // Only the end of the last active download ends the foreground state.
                            // saveIfChanged writes any status changes made meanwhile, and
                            // stopForeground(true) also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map holds the URI. Trace: a download starts
                    // for cache A, then the current file switches to B. If B's map holds the URI,
                    // the block above releases the slot and the updater's later SAVED only
                    // rebroadcasts. If it does not, the URI stays tracked and the updater receiver
                    // releases it. Either way, exactly one of the two receivers lowers the count.
                    if (!isTargetCache)
                    {
                        String toPath = intent.getStringExtra("com.example.lagusitinurhaliza.extra.TO_PATH");

                        // the download belongs to another cache file, let the updater record it there
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {

                            Intent startService = new Intent(
                                "com.example.lagusitinurhaliza.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel on to the updater with the three extras
                                // set below.
                                startService.putExtras(intent.getExtras());
                            }

                            startService.putExtra("com.example.lagusitinurhaliza.extra.AUDIO_CACHE_FILENAME", fileName);
                            startService.putExtra("com.example.lagusitinurhaliza.extra.KEY", fromUri);
                            startService.putExtra("com.example.lagusitinurhaliza.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, startService);
                        }
                    }
                }

                return;
            }

            if ("com.example.lagusitinurhaliza.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isTargetCache || currentCacheMap.hasItem(fromUri)) {

                        long progressBytes = intent.getLongExtra("com.example.lagusitinurhaliza.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.lagusitinurhaliza.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.lagusitinurhaliza.extra.TO_PATH");
                        // Shows only the last path segment: "/data/audio/song.mp3" becomes
                        // "song.mp3". A backslash is used only when there is no slash, a path with
                        // no separator is shown whole, and a missing TO_PATH shows nothing.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) filename = filename.substring(pos + 1);
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Same id as in download(), so the bar updates the notification shown by
                        // startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            if ("com.example.lagusitinurhaliza.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isTargetCache || currentCacheMap.hasItem(fromUri)) {
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // A result for the current cache file releases a slot even if its URI was
                        // never tracked; for another file, only a tracked URI does.
                        boolean releaseForegroundService = (isTargetCache || isDownloading(fromUri));

                        if (releaseForegroundService) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(fromUri);
                                if (downloadingNames.isEmpty()) downloadingNames = null;
                            }
                        }

                        if (releaseForegroundService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }

            if ("com.example.lagusitinurhaliza.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isTargetCache || currentCacheMap.hasItem(fromUri)) {
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.lagusitinurhaliza.extra.ERROR_MESSAGE");
                        // A downloader message is sent in the FILE extra of the ERROR broadcast.
                        // Without one, broadcastError sends FILE as "".
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.lagusitinurhaliza.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean releaseForegroundService = (isTargetCache || isDownloading(fromUri));

                        if (releaseForegroundService) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(fromUri);
                                if (downloadingNames.isEmpty()) downloadingNames = null;
                            }
                        }

                        if (releaseForegroundService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Matches saver results against pendingSaveName. Every outcome for the in-flight name clears
     * it, which lets startSaving accept that name again, and then starts any queued
     * pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
                // A result for another name is ignored. That includes an earlier save whose name
                // was replaced in pendingSaveName by a newer request.
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Only a successful save advances lastSaveTime, to the time it started, so a
                    // change made while it was in flight still counts. After CANCELLED or ERROR,
                    // hasChanged() stays true, so the next saveIfChanged writes again.
                    lastSaveTime = pendingSaveTime;
                    broadcastSaved(fileName);
                    // Cleared so startSaving no longer treats this name as in flight.
                    pendingSaveName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // load() also clears pendingLoadName when the names match, so it ends as
                        // "" either way.
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Name of the load in flight; "" when none. load() refuses a second request for the same name
     * while it is set. It is cleared on CANCELLED, ERROR and FILE_NOT_FOUND for that name, and on
     * a plain LOADED for currentFileName.
     */
    private String loadingFileName;

    /**
     * Applies loader results. A LOADED flagged MERGE_AND_DELETE folds another cache file into the
     * current one and retires that file. A plain LOADED installs the map for currentFileName.
     * Failures are reported only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // Merge path: the map registered for fileName takes in the current map through
                    // mergeFrom and becomes current. fileName's file, registry entry and lookup
                    // flag are then retired, while currentFileName stays as it was.
                    if (intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;

                        // Excluded for currentFileName, because its own cache file would otherwise
                        // be deleted below.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Depends on a map being registered under fileName in the static
                            // registry. With none, nothing changes and no LOADED is broadcast.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                success = true;

                                if (cacheMap != null) {
                                    cacheMap.deleteListener = mapCallback;
                                    cacheMap.statusListener = itemListener;

                                    if (cacheMap != currentCacheMap && currentCacheMap != null) {
                                        cacheMap.mergeFrom(currentCacheMap);
                                    }

                                    currentCacheMap = cacheMap;
                                    // currentFileName is unchanged, so the merged map replaces the
                                    // registry entry under the current name, and later saves write
                                    // it to the current file.
                                    putCacheMap(currentFileName, currentCacheMap);
                                }

                                // the merged cache file is no longer needed
                                File destFile = getFileStreamPath(fileName);
                                String filePath = destFile.getAbsolutePath();
                                // getFileStreamPath resolves fileName inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                if (destFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {}
                                    });
                                    task.execute(filePath);
                                }

                                // After this, isFileNotFound returns true for fileName. Removing
                                // the registry entry means getCacheMap no longer returns the
                                // merged map under the old name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                            }
                        }

                        if (success ) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                        return;
                    }

                    // A plain LOADED takes effect only when it names currentFileName. Any other
                    // name is ignored, and loadingFileName is left as it is.
                    if (fileName.equals(currentFileName)) {
                        // With mergePrevious true, the map being replaced is merged into the
                        // loaded one unless both are the same instance. If no map is registered
                        // under fileName, switchCacheFile installs an empty one and calls load().
                        // That call returns at once, because loadingFileName still equals fileName
                        // until it is cleared below.
                        switchCacheFile(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.MERGE_AND_DELETE", false);
                // For a merge, the missing file is only recorded as not found; nothing is
                // broadcast and loadingFileName is untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.MERGE_AND_DELETE", false);
                // Merge loads that fail are dropped silently.
                if (mergeAndDelete) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. SAVED fires
     * autoplay and announces DOWNLOADED. CANCELLED and ERROR only release the foreground slot, and
     * only for a URI still tracked here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusitinurhaliza.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.example.lagusitinurhaliza.extra.PATH");

                    // Autoplay for forwarded downloads fires here, once the other cache file has
                    // recorded the entry, since the downloader receiver held it back for them.
                    if (intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Still tracked only when the downloader receiver did not release it, which
                    // happens when the current map lacked the URI.
                    if (isDownloading(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Already released by the downloader receiver, so only the event is sent.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // No event is broadcast, and no item status in this map changes.
            if ("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusitinurhaliza.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingNames != null) {
                        downloadingNames.remove(key);
                        if (downloadingNames.isEmpty()) downloadingNames = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusitinurhaliza.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingNames != null) {
                        downloadingNames.remove(key);
                        if (downloadingNames.isEmpty()) downloadingNames = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Static, so maps outlive a service instance and are shared within the process. It is created
     * lazily as a ConcurrentHashMap, which rejects null keys and values; hence the key and value
     * guards in putCacheMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Optional in-process observer, called from itemListener after each status broadcast when set.
     */
    private AudioCacheListener listener;

    /**
     * Creates the notification channel, attaches itemListener to the current map and registers the
     * four receivers. Registering the saver and loader receivers also resets pendingSaveName and
     * loadingFileName to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. This replaces it only when it was cleared or
        // is the shared EMPTY_MAP, then attaches itemListener so status changes mark the map as
        // changed and get broadcast.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY_MAP) {
            currentCacheMap = new AudioCacheMap(mapCallback);
        }
        currentCacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagusitinurhaliza.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagusitinurhaliza.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagusitinurhaliza.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagusitinurhaliza.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagusitinurhaliza.FileDownloader.broadcast.ERROR");
            // IntentFilter matching requires every category on a broadcast to be listed in the
            // filter, so this lets broadcasts that carry CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagusitinurhaliza.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so if the process is killed the system does not
     * recreate the service without a new start request. START and SET_ITEM only ensure the service
     * is running, and DELETE or an unknown action reaches the final return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	String action = intent.getAction();
    	
    	if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

    	if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.SAVE_CACHE")) {
    	    String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
    	    // An omitted or empty FILENAME means the current cache file.
    	    if (fileName == null || fileName.length() == 0) fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // completed save. Without it, the current map is written under fileName regardless.
            if (!onlyIfChanged || hasChanged()) save(fileName);
            return START_NOT_STICKY;
    	}

        if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = currentFileName;

            load(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the sender learns the outcome only from AudioCache
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
    	}

    	if (action.equals("com.example.lagusitinurhaliza.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.lagusitinurhaliza.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters first, so the result of the final save is never seen by this instance. It saves
     * before detaching and clearing the map, because startSaving returns without a map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The map can stay in the static registry after the service ends; clearing its listeners
        // stops it from calling into this destroyed service.
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when new clients bind after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * An empty or null key is ignored; a null cacheMap removes the entry for key.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) return;
        if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
        if (audioCacheMaps != null) {
            if (cacheMap != null) {
                audioCacheMaps.put(key, cacheMap);
            } else if (audioCacheMaps != null) {
                audioCacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) return null;
        if (audioCacheMaps != null) {
            return audioCacheMaps.get(key);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes, and reports an empty name as found. fileName must
     * be non-null, since its length is read first.
     */
    static boolean isFileNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isFileNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Strictly greater. With both at 5000 ms nothing is pending. A change at 5001 makes this true
     * until a save started at 5001 or later completes.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves under currentFileName. Nothing is written while that name is "" or while a save
     * of it is in flight. In the latter case, the in-flight save was dispatched before the newer
     * change, so hasChanged stays true after it and a later call writes again.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, currentCacheMap);
        }
    }

    /**
     * Hands cacheMap over through the static registry: the start intent carries only the file
     * name, and the map is stored under that name just before.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;

        if (cacheMap == null) return;

        // One save per name at a time, so a second request for the in-flight name is dropped. A
        // request for another name replaces pendingSaveName, and the earlier save's result is then
        // ignored.
        if (fileName.equals(pendingSaveName)) return;

        Intent startService = new Intent(this, AudioCacheSaver.class);

        putCacheMap(fileName, cacheMap);

        startService.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);

        pendingSaveName = fileName;
        // Taken at dispatch, before the saver writes anything. Example: dispatched at 1000 ms,
        // item changed at 1200 ms, SAVED at 1500 ms. lastSaveTime becomes 1000, so hasChanged
        // (1200 > 1000) stays true.
        pendingSaveTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, startService);
    }

    /**
     * Writes the current map under fileName, which need not be currentFileName, and so also
     * registers the current map under that name.
     */
    final void save(String fileName) {
        startSaving(fileName, currentCacheMap);
    }

    /**
     * Starts the loader for fileName unless that name is already loading. The loader receiver
     * handles the result, and only a LOADED for currentFileName switches the map.
     */
    final void load(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        if (fileName.equals(loadingFileName)) return;

        Intent startService = new Intent(this, AudioCacheLoader.class);

        startService.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);

        loadingFileName = fileName;

        // A plain start, unlike the saver and updater, which are started as foreground services.
        startService(startService);

        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * False for a null URI and whenever nothing is tracked, which is when downloadingNames is
     * null.
     */
    final boolean isDownloading(String fromUri) {
        return (downloadingNames != null && fromUri != null && downloadingNames.contains(fromUri));
    }

    /**
     * Created on first use, because the set is null whenever empty.
     */
    private void addDownloading(String fromUri) {
        if (downloadingNames == null) {
            downloadingNames = new ArraySet<>();
        }
        downloadingNames.add(fromUri);
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file present, or a
     * download was started. Returns false for a null or empty URI, with no current map, or when
     * offline. Only a started download takes a foreground slot.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {

        // A repeat request for a tracked URI returns true with no second download and no change to
        // the count.
        if (isDownloading(fromUri)) return true;

        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached entry whose file has gone missing falls through and is downloaded again.
            // overwrite skips this check altogether.
            if (!overwrite && currentCacheMap.isCached(fromUri)) {
                String path = currentCacheMap.getFilePath(fromUri);
                File localFile = new File(path);
                if (localFile.exists()) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(fromUri, path);
                    return true;
                }
            }

            // An offline request returns false with no status change and no broadcast.
            if (ConnectivityUtil.isOnline()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Taken only for a download that starts, and incremented before startForeground.
                // Each result for a tracked URI decrements it in the receivers, and stopForeground
                // runs when it reaches 0.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The cache directory is created before the download starts. mkdirs returns false
                // when the directory already exists, and that result is ignored.
                File cacheDirectory = new File(currentCacheMap.getCacheDirectory());
                cacheDirectory.mkdirs();

                // The generated path is stored on the item first and read back for TO_PATH, so the
                // downloader writes where the map expects the file.
                String toPath = currentCacheMap.generateFilePath(fromUri);
                currentCacheMap.setFilePath(fromUri, toPath);

                Intent startService = new Intent(this, FileDownloader.class);
                startService.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", fromUri);
                startService.putExtra("com.example.lagusitinurhaliza.extra.TO_PATH", currentCacheMap.getFilePath(fromUri));
                startService.putExtra("com.example.lagusitinurhaliza.extra.ACCEPT_HEADER", "audio/*");
                startService.putExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at this moment. If currentFileName
                // changes before the result arrives, the downloader receiver treats the result as
                // one for another cache.
                startService.putExtra("com.example.lagusitinurhaliza.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService.putExtra("com.example.lagusitinurhaliza.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    startService.putExtra("com.example.lagusitinurhaliza.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                startService.putExtra("com.example.lagusitinurhaliza.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is passed to the downloader as a MIME type it is told not to accept.
                unacceptableMimeTypes.add("text/html");
                startService.putStringArrayListExtra("com.example.lagusitinurhaliza.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                startService(startService);

                // Tracked right after the request. The downloader's DOWNLOADING broadcast adds the
                // same URI again, which the set ignores.
                addDownloading(fromUri);

                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentCacheMap != null) {
            return currentCacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCacheMap != null) {
            return currentCacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (currentCacheMap != null) {
            return currentCacheMap.getFilePath(key);
        }
        return "";
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCacheMap != null) {
            currentCacheMap.setFlag(key, flag);
        }
    }

    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is cached in the current map, whether the file is deleted
     * asynchronously or was already missing. A cached item with an empty path also returns true,
     * with no change. Returns false when offline, for a null or empty key, with no map, or when
     * the item is not cached.
     */
    public final boolean delete(final String key) {
        if (currentCacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityUtil.isOnline()) {
                if (currentCacheMap.isCached(key)) {
                    final String filePath = currentCacheMap.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // onDestroy can clear currentCacheMap before the delete ends.
                            final AudioCacheMap cacheMap = currentCacheMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // On success, the item's flag is cleared, its status returns
                                    // to READY, and DELETED is broadcast with the path. On
                                    // failure, an error message naming the path is broadcast.
                                    if (success) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                            return true;
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED event is sent.
                            currentCacheMap.setFlag(key, false);
                            currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created on first use on the "audio_cache" channel made in onCreate. It is ongoing, so the
     * user cannot swipe it away, and alerts only once, so progress updates are silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Must stay declared above currentCacheMap. Instance fields initialise in textual order, so
     * moving it below would pass a null listener to currentCacheMap's constructor.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built during field initialization with mapCallback. This initializer sets no status
     * listener; onCreate attaches itemListener or replaces the map.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(mapCallback);

    /**
     * Every status change reported by an attached map lands here. It marks the map as changed for
     * saveIfChanged, broadcasts STATUS_CHANGE, and then forwards to listener.
     */
    private AudioCacheListener itemListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes fileName's map current and records fileName as currentFileName. With no registered
     * map, a new empty map is installed and registered, a load is requested, and the previous map
     * is not merged. Otherwise, the registered map gets this service's listeners and, when
     * mergePrevious is set, the previous current map is merged into it.
     */
    final void switchCacheFile(String fileName, boolean mergePrevious) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null ) {

            currentCacheMap = new AudioCacheMap(mapCallback);
            currentCacheMap.statusListener = itemListener;
            putCacheMap(fileName, currentCacheMap);
            load(fileName);

        } else {
            cacheMap.deleteListener = mapCallback;
            cacheMap.statusListener = itemListener;

            if (mergePrevious && currentCacheMap != null && cacheMap != currentCacheMap) {
                cacheMap.mergeFrom(currentCacheMap);
            }

            currentCacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    final void broadcastChanged(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so renaming a CacheStatus constant
        // changes what receivers get.
        intent.putExtra("com.example.lagusitinurhaliza.extra.STATUS", status.name());
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setProgress(String key, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(key, progress);
        }
    }

    /**
     * Each AudioCache event below is a local broadcast that carries CATEGORY_DEFAULT, so a
     * receiver's filter must list that category to match it.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusitinurhaliza.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusitinurhaliza.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusitinurhaliza.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FROM_URI", key);
        intent.putExtra("com.example.lagusitinurhaliza.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the text goes in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusitinurhaliza.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusitinurhaliza.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
}
