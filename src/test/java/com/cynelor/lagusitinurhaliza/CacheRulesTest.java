/*
 * Checks AudioCacheMap's defaults, status listener, cached flag and merge rules directly. It then
 * drives AudioCacheService by intents through a save, a load and a corrupt file. Last, it checks
 * that the service's download receiver takes only broadcasts naming its own cache file. Broadcasts
 * are collected into lists by host.listen and polled with host.await.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the cache jobs rest on: the map, its files, and the service's intents and receivers. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Prefix of every action and extra name the service and the downloader use here.
     */
    private static final String X = "com.example.lagusitinurhaliza.";

    @Test
    public void theMapsStatusFlagAndMergeRules() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> changes.add(key + "=" + status);
        // An unknown key reads as an empty path and status NONE, not as null.
        assertEquals("", map.getFilePath("a"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("a"));
        // Setting a status adds the key and fires the listener once, recorded as key=STATUS.
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.hasItem("a"));
        assertEquals("[a=QUEUED]", changes.toString());
        // A status alone does not make the item cached; only the flag does.
        assertFalse(map.isCached("a"));
        map.setFlag("a", true);
        assertTrue(map.isCached("a"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setFlag("a", false);
        other.setFilePath("a", "/elsewhere");
        other.setFlag("b", true);
        other.setFilePath("b", "/b");
        map.setStatus("c", CacheItem.CacheStatus.DOWNLOADED);
        other.setFlag("c", true);
        other.setFilePath("c", "/c");
        // For a, which is already flagged here, the other map's path and false flag are ignored.
        // For b, absent here, the entry is copied in. For c, present here with only a status, the
        // other map's path is taken.
        map.mergeFrom(other);
        assertEquals("", map.getFilePath("a"));
        assertTrue(map.isCached("a"));
        assertEquals("/b", map.getFilePath("b"));
        assertEquals("/c", map.getFilePath("c"));
        // The generated path ends with the URI's last segment with its space replaced by an
        // underscore, after an underscore separator: y z.mp3 ends the path as _y_z.mp3.
        assertTrue(map.generateFilePath("http://h/x/y z.mp3").endsWith("_y_z.mp3"));
    }

    @Test
    public void theServiceSavesAndLoadsByIntentAndAnswersAMissingOrCorruptFile() throws Exception {
        Host host = new Host();
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> broadcasts = host.listen(X + "AudioCache.broadcast.SAVED", X + "AudioCache.broadcast.LOADED",
                X + "AudioCache.broadcast.ERROR");
        service.onStartCommand(new Intent(X + "AudioCache.action.START"), 0, 1);
        // one.dat does not exist yet, so switching to it answers ERROR.
        service.switchCacheFile("one.dat", false);
        host.await(() -> answered(broadcasts, "ERROR"));
        service.setItemStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        service.setItemFlag("http://h/a.mp3", true);
        // SAVE_CACHE names its file by extra, and nothing is changed until SAVED arrives.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "one.dat"), 0, 2);
        host.await(() -> answered(broadcasts, "SAVED"));

        // The registry entry and the current map are both cleared, so the flags read after loading
        // can only come from the file on disk.
        AudioCacheService.putCacheMap("one.dat", null);
        service.currentCacheMap = new AudioCacheMap(null);
        service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "one.dat"), 0, 3);
        host.await(() -> answered(broadcasts, "LOADED"));
        assertTrue(service.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("http://h/a.mp3").status);

        // Clearing the list means the ERROR awaited below must come from this load, not from the
        // earlier switch.
        broadcasts.clear();
        try (FileOutputStream out = host.app.openFileOutput("one.dat", 0)) {
            // Five bytes that the loader cannot read as a map.
            out.write(new byte[] { 0, 0, 0, 2, 0 });
        }
        // This LOAD_CACHE carries no FILENAME extra, so it acts on the current file, one.dat.
        service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 4);
        host.await(() -> answered(broadcasts, "ERROR"));
    }

    /**
     * True once any collected broadcast has the given short action name.
     */
    private static boolean answered(List<Intent> broadcasts, String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + name)) return true;
        }
        return false;
    }

    @Test
    public void theDownloaderReceiverMatchesTheCacheFileName() {
        Host host = new Host();
        AudioCacheService service = host.service(AudioCacheService.class);
        // With one.dat as the current file, only DOWNLOADING broadcasts naming one.dat should
        // change this map.
        service.switchCacheFile("one.dat", false);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(host.app);
        // The first pair names two.dat and must be ignored; the second names one.dat and must be
        // recorded as DOWNLOADING.
        for (String[] c : new String[][] { { "http://h/other.mp3", "two.dat" }, { "http://h/mine.mp3", "one.dat" } }) {
            Intent downloading = new Intent(X + "FileDownloader.broadcast.DOWNLOADING")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(X + "extra.FROM_URI", c[0])
                    .putExtra(X + "extra.AUDIO_CACHE_FILENAME", c[1]);
            broadcaster.sendBroadcast(downloading);
        }
        // Local broadcasts are delivered through the main looper, so it is drained before the
        // asserts.
        host.idle();
        assertFalse(service.hasItem("http://h/other.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem("http://h/mine.mp3").status);
        assertTrue(service.isDownloading("http://h/mine.mp3"));
    }
}
