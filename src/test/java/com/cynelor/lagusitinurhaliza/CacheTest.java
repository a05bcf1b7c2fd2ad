/*
 * Runs the app against the local music host and checks the download cache end to end. It covers
 * menu downloads, cancel, delete, offline refusal and HTML answers. It also covers downloads for
 * another cache file, merging an old cache file on reopen, and resetting rows whose files
 * vanished. Each test gets a fresh Host and music host, with cache broadcasts collected from the
 * start. Most checks poll either the service's current map or a cache file reloaded from disk.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Downloads, the cache files and their services, from the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class CacheTest {
    /**
     * The track behind row 2 of the list; its downloaded size must equal that of
     * stubs/musichost/files/track3.mp3.
     */
    static final String TRACK = "http://localhost:8571/music/track3.mp3";
    private static final String X = "com.example.lagusitinurhaliza.";

    private MusicHost musicHost;
    private Host host;
    /**
     * Every DOWNLOADED, ALREADY_IN_CACHE, DELETED and ERROR broadcast since setup, in arrival
     * order.
     */
    private List<Intent> broadcasts;

    @Before
    public void start() throws Exception {
        musicHost = MusicHost.start();
        host = new Host();
        broadcasts = host.listen(X + "AudioCache.broadcast.DOWNLOADED", X + "AudioCache.broadcast.ALREADY_IN_CACHE",
                X + "AudioCache.broadcast.DELETED", X + "AudioCache.broadcast.ERROR");
    }

    @After
    public void stop() {
        // Stopped after every test, since each setup starts a new music host.
        musicHost.stop();
    }

    /**
     * Reads the service's map anew on each call, so it reflects a map replaced by a load or a
     * reopen.
     */
    private AudioCacheMap cache() {
        return host.service(AudioCacheService.class).currentCacheMap;
    }

    /** The map a cache file holds now, empty while it is missing or being written. */
    private AudioCacheMap saved(String fileName) {
        // Any load failure becomes an empty map, so host.await keeps polling instead of failing at
        // once.
        try {
            return AudioCacheMap.load(host.app, fileName);
        } catch (Exception e) {
            return new AudioCacheMap(null);
        }
    }

    /** The latest of these broadcasts. */
    private Intent broadcast(String name) {
        // Drains pending work first so broadcasts already sent are in the list; the last match
        // wins, giving the newest of repeated actions.
        host.idle();
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + name)) found = intent;
        }
        return found;
    }

    private ActivityController<Audio569846> downloaded() {
        ActivityController<Audio569846> controller = host.launch();
        // Row 2 is TRACK; the wait ends only once the map reports DOWNLOADED, not just
        // DOWNLOADING.
        host.contextMenu(controller.get(), 2, "Download");
        host.await(() -> cache().getStatus(TRACK) == CacheItem.CacheStatus.DOWNLOADED);
        return controller;
    }

    @Test
    public void aDownloadFetchesTheTrackRecordsItAndSavesTheCache() throws Exception {
        downloaded();
        String path = cache().getFilePath(TRACK);
        assertTrue(cache().isCached(TRACK));
        // The download lands in the app's cache/audio folder, and its length equals the served
        // file's.
        assertTrue(path.contains("/cache/audio/"));
        assertEquals(new File("stubs/musichost/files/track3.mp3").length(), new File(path).length());
        assertEquals(TRACK, broadcast("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // The first wait is for the saved file to appear and the second for it to hold the track,
        // which covers a file still being written.
        host.await(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        host.await(() -> saved("audio_cache.dat").isCached(TRACK));
    }

    @Test
    public void downloadAndPlayPlaysTheFile() {
        Audio569846 activity = host.launch().get();
        // Row 3 is the fourth remote track; it plays from the downloaded file, so the player must
        // report that it is not streaming.
        host.contextMenu(activity, 3, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.await(() -> player.isPlaying());
        assertEquals("Remote track four", player.getTitle());
        assertFalse(player.isStreaming());
        assertNotNull(AudioCacheMap.downloadedFile("http://localhost:8571/music/track4.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        Audio569846 activity = host.launch().get();
        host.contextMenu(activity, 2, "Download");
        // Waiting for both the DOWNLOADING status and the progress notification means the cancel
        // hits a download that is really running.
        host.await(() -> cache().getStatus(TRACK) == CacheItem.CacheStatus.DOWNLOADING);
        host.await(() -> downloadNotification() != null);
        host.contextMenu(activity, 2, "Cancel download");
        host.await(() -> cache().getStatus(TRACK) == CacheItem.CacheStatus.CANCELLED);
        // Cancelling leaves no file at the recorded path and no cached flag.
        assertFalse(new File(cache().getFilePath(TRACK)).exists());
        assertFalse(cache().isCached(TRACK));
    }

    @Test
    public void deleteRemovesTheFileAndACachedTrackIsAnsweredAsInCache() {
        Audio569846 activity = downloaded().get();
        String path = cache().getFilePath(TRACK);
        // A DOWNLOAD for a track already cached answers ALREADY_IN_CACHE with the existing path
        // and starts nothing, so no notification appears.
        host.service(AudioCacheService.class).onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "extra.FROM_URI", TRACK), 0, 1);
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(downloadNotification());
        host.contextMenu(activity, 2, "Delete download");
        // Delete finishes asynchronously, and the DELETED broadcast marks its end.
        host.await(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(TRACK));
    }

    @Test
    public void offlineADownloadIsRefused() {
        Audio569846 activity = host.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the menu download does nothing. The direct call then returns
        // false, the status stays NONE and no notification is posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.contextMenu(activity, 2, "Download");
        assertFalse(host.service(AudioCacheService.class).download(TRACK, false, false, null));
        assertEquals(CacheItem.CacheStatus.NONE, cache().getStatus(TRACK));
        assertNull(downloadNotification());
    }

    private Notification downloadNotification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification is looked up by its fixed id, and is null when none is
        // showing.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillClearsTheRecord() {
        downloaded();
        AudioCacheService service = host.service(AudioCacheService.class);
        // Keeps this map so the check below looks at the one the delete started on, even after the
        // service is destroyed.
        AudioCacheMap map = cache();
        String path = map.getFilePath(TRACK);
        assertTrue(service.delete(TRACK));
        service.onDestroy();
        // A delete started before onDestroy must still remove the file and clear the flag
        // afterwards.
        host.await(() -> !new File(path).exists() && !map.isCached(TRACK));
    }

    @Test
    public void aTextHtmlAnswerIsAnError() {
        host.launch();
        String page = "http://localhost:8571/live/7.html";
        // The page is served as text/html, so the download ends as ERROR with that type named in
        // the FILE extra.
        host.service(AudioCacheService.class).downloadItem(page);
        host.await(() -> cache().getStatus(page) == CacheItem.CacheStatus.ERROR);
        assertTrue(broadcast("ERROR").getStringExtra(X + "extra.FILE").contains("text/html"));
    }

    @Test
    public void reopeningLoadsTheCacheAndMergesAndDeletesTheOldFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://localhost:8571/music/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // An old cache file under the activity's name holds a track that the new file lacks.
        old.save(host.app, "Audio569846_cache.dat");
        downloaded();
        // Opening the app merges the old file into audio_cache.dat and deletes it, after which
        // isFileNotFound reports it missing.
        host.await(() -> !host.app.getFileStreamPath("Audio569846_cache.dat").exists());
        assertTrue(AudioCacheService.isFileNotFound(host.app, "Audio569846_cache.dat"));
        // Destroying the service saves the merged map, which must then contain the old track.
        host.service(AudioCacheService.class).onDestroy();
        host.await(() -> saved("audio_cache.dat").hasItem("http://localhost:8571/music/old.mp3"));

        // A fresh Host reopens the app, which must load both the merged old track and the
        // downloaded one from disk.
        host = new Host();
        host.launch();
        host.await(() -> cache().hasItem("http://localhost:8571/music/old.mp3") && cache().isCached(TRACK));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.launch();
        // FileDownloader is started directly, with a target outside the audio folder and a
        // different cache file name.
        File target = new File(host.app.getFilesDir(), "other.mp3");
        Intent download = new Intent(host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", TRACK)
                .putExtra(X + "extra.TO_PATH", target.getPath())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        // The download is recorded in other.dat with the given path, and never in the current map.
        host.await(() -> saved("other.dat").isCached(TRACK));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertEquals(target.getPath(), other.getFilePath(TRACK));
        assertFalse(cache().isCached(TRACK));
    }

    @Test
    public void cacheSyncResetsARowWhoseFileWasDeleted() throws Exception {
        ActivityController<Audio569846> controller = downloaded();
        // The file is deleted without telling the cache; stopping and starting the activity syncs
        // the cache, which resets the row, after which downloadedFile returns null.
        Files.delete(new File(cache().getFilePath(TRACK)).toPath());
        controller.stop();
        controller.start();
        host.await(() -> !cache().isCached(TRACK));
        assertNull(AudioCacheMap.downloadedFile(TRACK));
    }
}
