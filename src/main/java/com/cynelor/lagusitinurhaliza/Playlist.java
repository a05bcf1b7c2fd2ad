/*
 * Keeps an ordered list of AudioItem tracks and a current index, and turns the repeat and shuffle
 * modes into next and previous moves through shuffleOrder, a permutation of item indexes.
 * PlaylistFile saves a playlist as one JSON object with a timestamp and checks it on load; the
 * Playlist(PlaylistFile, Context) constructor then rebuilds the list from that JSON.
 * PlaylistExpander builds a playlist from parallel string arrays instead, with a PENDING, RUNNING,
 * DONE, CANCELLED state so a cancel from another thread can stop it. Both paths derive folder
 * through folderOf and draw a new shuffle when shuffle mode is on, since the order itself is never
 * saved.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index and its repeat and shuffle modes. The activity, the
 * audio service and the playlist manager share instances by reference.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track. AUTOMATIC: a track came to its end. */
    enum Advance { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and made lazily by init, which shuffle calls, so it exists before
     * first use.
     */
    private static Random random;

    String playlistId;
    String name;
    String title;
    String language;
    String description;
    String category;
    String ownerClass;
    /** The asset folder of the playlist's bundled tracks: the part of its id before the '/'. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistExpander.Source source;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Used only in shuffle mode; placeOf rebuilds it whenever its size no longer matches items.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a PlaylistFile has loaded. */
    Playlist(PlaylistFile file, Context context) {
        // Reads the JSON kept by a finished load, so load must have succeeded first; missing text
        // fields become null and missing modes take their defaults.
        JSONObject o = file.json;
        playlistId = o.optString("playlistId", null);
        name = o.optString("name", null);
        title = o.optString("title", null);
        language = o.optString("language", null);
        description = o.optString("description", null);
        category = o.optString("category", null);
        ownerClass = o.optString("ownerClass", null);
        folder = folderOf(playlistId);
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        // Taken as saved, with no range check; an index outside the list makes getCurrentItem
        // return null.
        currentIndex = o.optInt("currentIndex", -1);
        JSONArray array = o.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject t = array.optJSONObject(i);
            AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                    t.optString("uri"), AudioItem.Kind.valueOf(t.optString("kind")));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            items.add(item);
        }
        // The shuffle order is not in the file, so a fresh one is drawn on each load.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    private static String folderOf(String playlistId) {
        int slash = playlistId != null ? playlistId.indexOf('/') : -1;
        // Example: "rock/top40" gives "rock"; a null id, an id without '/', or one starting with
        // '/' gives "".
        return slash > 0 ? playlistId.substring(0, slash) : "";
    }

    /** Makes the random source that shuffle() uses. */
    static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Expandable playlists hold tracks on the network and go through the playlist manager and
     * its saved file while the network is there; a list of bundled tracks, or any list while
     * offline, is built at once from the resource arrays.
     */
    static boolean isExpandable(Context context) {
        // Returns at the first non-ASSET type, so a list of bundled tracks only, or an empty
        // array, is never expandable, whatever the network.
        for (String type : context.getResources().getStringArray(R.array.Audio569846_track_types)) {
            if (AudioItem.Kind.fromType(type) != AudioItem.Kind.ASSET) {
                return ConnectivityUtil.isNetworkAvailable();
            }
        }
        return false;
    }

    int getCount() {
        return items.size();
    }

    /** The same list: another instance of it counts too. Null never matches. */
    boolean matches(Playlist other) {
        // Compares ids only, so a reloaded or rebuilt copy matches the instance the service holds;
        // a null id matches nothing, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int position) {
        return isValidIndex(position) && position == currentIndex;
    }

    /** The cache key of the track at position: its URI. */
    String getFileName(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /** A new shuffle order of all the tracks. */
    void shuffle() {
        // Each call draws a new permutation of all current items and replaces the old order whole.
        init();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The track index at a place in the playing order. */
    private int trackAt(int place) {
        // In sequential mode a place and a track index are the same number; in shuffle mode, with
        // order [3, 0, 1, 2], place 2 is track 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(place) : place;
    }

    /** The place of a track in the playing order, -1 for none. */
    private int placeOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when items were added or removed since the last shuffle, so indexOf never
            // searches a stale order.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // -1 when the index is not in the order, e.g. currentIndex -1, so advance then starts
            // at place 0.
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the next track in the playing order. At the end of a track, repeat one track stays
     * on it. Past the last track only repeat all starts again; otherwise this returns false and
     * the index stays.
     */
    boolean advance(Advance how) {
        if (items.isEmpty()) return false;
        // Only a track's automatic end repeats it; a manual next under ONE_TRACK still moves on.
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example, sequential with 3 tracks: from index 2, next is 3, which wraps to 0 under
        // ALL_TRACKS and otherwise returns false; from -1 it becomes 0.
        int next = placeOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track in the playing order; before the first, only repeat all wraps. */
    boolean previous() {
        if (items.isEmpty()) return false;
        // Still returns true at the start: without ALL_TRACKS it stays on place 0, with it it goes
        // to the last place; from -1 the same rule applies.
        int previous = placeOf(currentIndex) - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(previous);
        return true;
    }

    /** Reads and writes a playlist as JSON in an app-private file, with the time it was written. */
    static class PlaylistFile {
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the loops in load and write.
         */
        volatile State state;
        /**
         * Read from the file's timestamp field, i.e. the time write ran; set only by a load that
         * parses.
         */
        long timestampMillis;
        private final Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A missing file throws FileNotFoundException, a corrupt one IOException. */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel during reading returns before parsing, leaving json unset and the
                    // state CANCELLED.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                // Parses everything at once and checks each kind name, so the Playlist constructor
                // can rely on the JSON; any failure marks FAILED and becomes an IOException.
                JSONArray array = o.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    AudioItem.Kind.valueOf(array.getJSONObject(i).getString("kind"));
                }
                // A file without timestamp counts as corrupt.
                timestampMillis = o.getLong("timestamp");
                json = o;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Corrupt playlist file " + filename, e);
            }
            finish();
        }

        /**
         * Keeps a CANCELLED state instead of overwriting it with DONE.
         */
        private synchronized void finish() {
            if (state != State.CANCELLED) state = State.DONE;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                // Written first, and read back as timestampMillis by load.
                o.put("timestamp", System.currentTimeMillis());
                o.put("playlistId", playlist.playlistId);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("language", playlist.language);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("ownerClass", playlist.ownerClass);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Checked per track; the whole JSON is built before anything goes to out, so a
                    // cancel leaves the stream untouched.
                    if (isCancelled()) throw new InterruptedIOException("Saving was cancelled");
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    t.put("kind", item.kind.name());
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    array.put(t);
                }
                o.put("items", array);
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors surface as IOException so callers handle one exception type.
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the four parallel resource arrays: files, titles, descriptions, types. */
    static class PlaylistExpander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        enum Source { RESOURCE_ARRAYS }

        /**
         * Volatile so the per-track check in setTracks sees a cancel made on another thread.
         */
        volatile State state = State.PENDING;
        String playlistId;
        String name;
        String title;
        String language;
        String description;
        String category;
        String ownerClass;
        Source source = Source.RESOURCE_ARRAYS;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        /**
         * cancel, start and finish share the object lock, so a cancel can't slip in between
         * another method's check of state and its update.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized boolean start() {
            // Succeeds from PENDING or RUNNING only; after DONE or CANCELLED, expand returns
            // without touching the tracks.
            if (state == State.PENDING) state = State.RUNNING;
            return state == State.RUNNING;
        }

        private synchronized void finish() {
            // A cancel that arrived during the run wins over DONE.
            if (state != State.CANCELLED) state = State.DONE;
        }

        /**
         * The tracks, at once. Missing titles, descriptions or types count as empty. It stops
         * as soon as cancel() is called.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // Checked per track, so a cancelled run can leave a partial list; toPlaylist then
            // returns null instead of using it.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Kind.fromType(at(types, i))));
            }
        }

        private static String at(String[] values, int i) {
            // Example: with 3 files and 2 titles, the third track's title is "".
            return values != null && i < values.length ? values[i] : "";
        }

        /** The tracks, in the manager's worker: PENDING, then RUNNING until done or cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!start()) return this;
            setTracks(files, titles, descriptions, types);
            finish();
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist toPlaylist() {
            // build itself ignores the state, so calling it directly also uses a list cut short by
            // a cancel.
            return isCancelled() ? null : build();
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.title = title;
            playlist.language = language;
            playlist.description = description;
            playlist.category = category;
            playlist.ownerClass = ownerClass;
            playlist.folder = folderOf(playlistId);
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so a later setTracks on this expander does not change a playlist already
            // built.
            playlist.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
