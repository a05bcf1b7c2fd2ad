/*
 * Holds per-track cache records (file path, status, pinned flag and progress) keyed by track URI,
 * and stores them as a binary file in app-private storage. Setters create a record on first use
 * through obtain, while readers get a shared empty record for unknown keys, so they never return
 * null. Loaded and updated maps are registered with AudioCacheService by file name, which is how
 * downloadedFile finds the playing screen's map. Records live in a ConcurrentHashMap that the
 * cache services reach from their worker threads.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache's records, keyed by track URI, as AudioCacheSaver and AudioCacheLoader store them. */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * One shared map without a delete listener; anything set on it is seen by every user of
     * EMPTY_MAP.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    AudioCacheListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing record when there is one, so repeated setters change a single object
     * instead of replacing it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The record, or an empty one for an unknown key. */
    CacheItem getItem(String key) {
        // ConcurrentHashMap.get throws on a null key, so a null key is screened out first.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Creates a missing record; every change is told to the status listener. */
    void setStatus(String key, CacheItem.CacheStatus status) {
        // The status is stored before the listener runs, so a listener that calls getStatus
        // already sees the new value.
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setFlag(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /** The file of the record, "" when it has none. */
    String getFilePath(String key) {
        String path = getItem(key).filePath;
        return path != null ? path : "";
    }

    void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** The downloaded file of a track in the screen's cache file, audio_cache.dat, or null. */
    static String downloadedFile(String uri) {
        // Only a map already registered under this name is consulted; before the loader publishes
        // it the answer is null and AudioService streams the track.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            File file = new File(map.getFilePath(uri));
            // A record can name a file that has since been removed, so the file is checked before
            // its path is returned.
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    /** The app's own folder on external storage, which needs no storage permission. */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getClass().getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A file in the cache folder named after the key's hash and the last part of its path. */
    String generateFilePath(String key) {
        // Example: a key ending in "/my song.mp3" gives the name "my_song.mp3", prefixed with the
        // key's hash in hex; with no slash, lastIndexOf gives -1 and the whole key is used. The
        // hash keeps two URIs with the same last segment apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes the other map's records this map lacks, and those whose file is there while this
     * map's record has none.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            // A record is taken when this map lacks it, or when this map's record isn't pinned and
            // the other's is, so a pinned record here is never replaced. Taken records are the
            // same objects, not copies, so later changes through either map show in both.
            if (own == null || (!own.pinned && entry.getValue().pinned)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the records to an app-private file. */
    void save(Context context, String fileName) throws IOException {
        // The entries are copied first so the count written matches the records that follow, even
        // if the map changes during the write.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: the record count, then for each record its key, path, status name, pinned
            // flag and progress; load reads the fields in exactly this order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF can't take null, so a record without a path is stored with an empty
                // path.
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads an app-private file: FileNotFoundException when missing, IOException when corrupt. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The loaded map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            // A negative count can only come from a damaged file, so it is rejected instead of
            // being read as an empty map.
            if (count < 0) throw new IOException("Corrupt cache file " + fileName);
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown status name, which the
                // catch below turns into IOException; a file cut short raises EOFException, itself
                // an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Corrupt cache file " + fileName, e);
        }
        return map;
    }
}
