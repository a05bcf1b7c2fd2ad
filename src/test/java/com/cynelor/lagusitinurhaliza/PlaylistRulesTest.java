/*
 * Checks Playlist's own rules without the screen. The tests cover how advance and previous move
 * through the list under each repeat and shuffle mode, how matches and the index checks behave,
 * how the playlist manager rates a saved file by its age, and that a playlist written to a file
 * loads back equal. list(n) builds an n-track playlist with the id Folder/list through
 * PlaylistExpander, and load() runs one load job from a cleared status and waits for its result.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

/** The rules the playlist jobs rest on: moving through the list, matching, and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Files are named track0.mp3 onward, and the other three arrays passed to setTracks are null.
     */
    private static Playlist list(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "name");
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
        }
        expander.setTracks(files, null, null, null);
        return expander.build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist pl = list(3);
        // From a new list, a manual advance selects index 0.
        assertTrue(pl.advance(Playlist.Advance.MANUAL));
        assertEquals(0, pl.getCurrentIndex());
        pl.setCurrentIndex(2);
        // At the last index with repeat off, an automatic advance returns false and stays at 2.
        assertFalse(pl.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, pl.getCurrentIndex());
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all it wraps to 0, and previous from 0 wraps back to the last index, 2.
        assertTrue(pl.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, pl.getCurrentIndex());
        pl.previous();
        assertEquals(2, pl.getCurrentIndex());
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps index 2 on an automatic advance, but a manual advance still moves on,
        // from 0 to 1.
        assertTrue(pl.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, pl.getCurrentIndex());
        pl.setCurrentIndex(0);
        assertTrue(pl.advance(Playlist.Advance.MANUAL));
        assertEquals(1, pl.getCurrentIndex());
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.setCurrentIndex(0);
        // With repeat off, previous at 0 stays at 0.
        pl.previous();
        assertEquals(0, pl.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist pl = list(4);
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is set by hand so the walk is known: from 2 the next is 0 and then 3, and
        // previous goes back to 0. Index 1 is last in the order, so an automatic advance from it
        // returns false.
        pl.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        pl.setCurrentIndex(2);
        pl.advance(Playlist.Advance.MANUAL);
        assertEquals(0, pl.getCurrentIndex());
        pl.advance(Playlist.Advance.MANUAL);
        assertEquals(3, pl.getCurrentIndex());
        pl.previous();
        assertEquals(0, pl.getCurrentIndex());
        pl.setCurrentIndex(1);
        assertFalse(pl.advance(Playlist.Advance.AUTOMATIC));
        // shuffle() may give any order, so the test checks only that the result is a permutation
        // of 0 to 3.
        pl.shuffle();
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted(pl.shuffleOrder));
    }

    private static java.util.List<Integer> sorted(java.util.List<Integer> order) {
        Integer[] copy = order.toArray(new Integer[0]);
        Arrays.sort(copy);
        return Arrays.asList(copy);
    }

    @Test
    public void matchesAndTheIndexChecks() {
        Playlist pl = list(2);
        // matches compares playlist ids, not tracks: lists of 1 and 2 tracks with the same id
        // match, while null or another id does not.
        assertFalse(pl.matches(null));
        assertTrue(pl.matches(list(1)));
        Playlist other = list(2);
        other.playlistId = "Other/list";
        assertFalse(pl.matches(other));
        // Indices outside 0 to size-1 give null. setCurrentIndex still accepts 5, and
        // getCurrentItem then gives null.
        assertNull(pl.getItem(-1));
        assertNull(pl.getItem(2));
        assertFalse(pl.isCurrent(0));
        pl.setCurrentIndex(5);
        assertNull(pl.getCurrentItem());
        assertFalse(pl.isValidIndex(5));
        // folder is the part of the id before the slash.
        assertEquals("Folder", pl.folder);
        assertEquals(AudioService.PlayerState.Stopped, pl.playerState);
    }

    private PlaylistStatus load(Host host, long maxAge) {
        Intent intent = Audio569846_PlaylistManager.createLoadIntent(host.app, "list.json")
                .putExtra("com.cynelor.lagusitinurhaliza.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The status preference is cleared first, so the wait cannot end on the previous load's
        // result. Any status past UNKNOWN and LOADING ends it.
        host.app.getSharedPreferences(Audio569846_PlaylistManager.PLAYLIST_MANAGER_PREF, 0).edit().clear().commit();
        host.service(Audio569846_PlaylistManager.class).onStartCommand(intent, 0, 1);
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) != PlaylistStatus.UNKNOWN
                && Audio569846_PlaylistManager.readStatus(host.app) != PlaylistStatus.LOADING);
        return Audio569846_PlaylistManager.readStatus(host.app);
    }

    private void write(Host host, String json) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("list.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void theSavedFilesAgeAndAMissingOrCorruptFile() throws Exception {
        Host host = new Host();
        // 86400000 ms is one day. With no file the result is NOT_FOUND; a file an hour old is
        // FRESH and one two days old is STALE.
        assertEquals(PlaylistStatus.NOT_FOUND, load(host, 86400000L));
        String items = "\"items\":[{\"uri\":\"a.mp3\",\"kind\":\"ASSET\"}]";
        long now = System.currentTimeMillis();
        write(host, "{\"timestamp\":" + (now - 3600000L) + "," + items + "}");
        assertEquals(PlaylistStatus.FRESH, load(host, 86400000L));
        write(host, "{\"timestamp\":" + (now - 2 * 86400000L) + "," + items + "}");
        assertEquals(PlaylistStatus.STALE, load(host, 86400000L));
        // A max age of 0 rates the two-day-old file FRESH.
        assertEquals(PlaylistStatus.FRESH, load(host, 0));
        write(host, "{\"timestamp\":" + (now + 3600000L) + "," + items + "}");
        // A timestamp an hour in the future counts as STALE, and truncated JSON gives
        // ERROR_LOADING.
        assertEquals(PlaylistStatus.STALE, load(host, 86400000L));
        write(host, "{\"timestamp\":" + now + ",\"items\":[{\"uri\":");
        assertEquals(PlaylistStatus.ERROR_LOADING, load(host, 86400000L));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() throws Exception {
        Host host = new Host();
        Playlist pl = list(2);
        // The album and the repeat mode are set away from their defaults, so the test shows they
        // survive the write and the load.
        pl.items.get(1).album = "Album";
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(pl);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(host.app.openFileOutput("list.json", 0))) {
            file.write(out);
        }
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(host.app, "list.json");
        Playlist loaded = new Playlist(loader, host.app);
        assertEquals(pl.items, loaded.items);
        assertEquals("Album", loaded.items.get(1).album);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(pl));
        assertEquals("Folder", loaded.folder);
    }

    @Test
    public void aCancelledExpansionGivesNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "name");
        // Cancelling before expand makes expand give no playlist and leaves the state CANCELLED.
        expander.cancel();
        assertNull(expander.expand(new String[] { "a.mp3" }, null, null, null).toPlaylist());
        assertEquals(Playlist.PlaylistExpander.State.CANCELLED, expander.state);
    }
}
