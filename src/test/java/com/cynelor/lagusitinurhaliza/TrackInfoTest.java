/*
 * Robolectric tests of the Track info context menu entry for bundled, downloaded and live rows,
 * read back from the info dialog's TextViews. MusicHost serves the remote tracks, the live stream
 * and the station's status page on localhost for each test. The tests also cover a status page
 * that can't be parsed, a failed lookup, cancelling the lookup's progress dialog, keeping the
 * dialog and a pending lookup across activity recreation, and PlaylistResult.parse on its own.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/** The track info lookups and their dialog, also across rotations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class TrackInfoTest {
    private MusicHost musicHost;
    private Host host;
    private ActivityController<Audio569846> controller;

    @Before
    public void start() throws Exception {
        // The host binds the fixed port 8571, so it is started fresh for each test, with zero
        // listener counts, and stopped in stop(); a host left running would make the next bind
        // fail.
        musicHost = MusicHost.start();
        host = new Host();
        controller = host.launch();
        host.rows(controller.get());
    }

    @After
    public void stop() {
        musicHost.stop();
    }

    /** The info dialog once it shows. */
    private Dialog infoDialog() {
        // The progress dialog has no title_text view, so this wait goes on past it to the info
        // dialog itself.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog hides the row rather than
        // showing it empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aBundledTrackShowsItsTags() {
        host.contextMenu(controller.get(), 0, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Placeholder track one", text(dialog, R.id.title_text));
        assertEquals("A bundled placeholder track.", text(dialog, R.id.description_text));
        assertEquals("Placeholder Artist", text(dialog, R.id.artist_text));
        assertEquals("Placeholder Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aDownloadedTrackShowsTheTagsOfItsFile() {
        // Row 3 is track4.mp3 on the host, which sends slowly, so the test waits for the cache map
        // to hold the downloaded file before asking for its info.
        host.contextMenu(controller.get(), 3, "Download");
        host.await(() -> AudioCacheMap.downloadedFile("http://localhost:8571/music/track4.mp3") != null);
        host.contextMenu(controller.get(), 3, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Host Artist", text(dialog, R.id.artist_text));
        assertEquals("2004", text(dialog, R.id.year_text));
    }

    @Test
    public void theLiveStreamShowsTheStationsStatus() throws Exception {
        // The thread keeps one stream connection open for the status page to count, and the 300 ms
        // sleep lets the host register it; the exception is swallowed when the host stops in
        // stop().
        Thread listener = new Thread(() -> {
            try (InputStream in = new URL("http://localhost:8571/live/stream").openStream()) {
                while (in.read(new byte[4096]) != -1) {
                    // Listening.
                }
            } catch (Exception e) {
                // The host stopped.
            }
        });
        listener.start();
        Thread.sleep(300);
        host.contextMenu(controller.get(), 4, "Track info");
        Dialog dialog = infoDialog();
        // The title is "Live station", two line separators, then the stream title, the current
        // track's file name without .mp3.
        assertTrue(text(dialog, R.id.title_text).startsWith("Live station" + System.lineSeparator() + System.lineSeparator() + "track"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The station is online"));
        // With one connection from the loopback address the status page reports 1 current and 1
        // unique listener and a peak of 1; 32 and 128 come from the host's fixed maximum and the
        // first track's bitrate.
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Peak listeners: 1"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aBadStatusPageShowsTheTitleAloneAndIsNotAskedAgain() {
        Audio569846 activity = controller.get();
        AudioItem live = ((PlaylistAdapter) host.rows(activity).getAdapter()).playlist.getItem(4);
        // Pointed at a path the host has no context for, the lookup's status page fails, so only
        // the title shows and the address is kept in lastBadHtml.
        live.uri = "http://localhost:8571/nowhere/stream";
        host.contextMenu(activity, 4, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Live station", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(live.uri, activity.lastBadHtml);
        dialog.dismiss();

        // With the host down, the second lookup still shows the title without the failure toast,
        // which shows that an address in lastBadHtml is not fetched again.
        musicHost.stop();
        host.contextMenu(activity, 4, "Track info");
        assertEquals("Live station", text(infoDialog(), R.id.title_text));
        assertFalse("Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLookupThatFailsSaysSo() {
        musicHost.stop();
        host.contextMenu(controller.get(), 4, "Track info");
        host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://localhost:8571/live/stream", controller.get().lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A socket with a backlog of 1 that accepts connections but never answers keeps the lookup
        // waiting, so the progress dialog stays up long enough to be cancelled.
        try (ServerSocket silentStation = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Audio569846 activity = controller.get();
            AudioItem live = ((PlaylistAdapter) host.rows(activity).getAdapter()).playlist.getItem(4);
            live.uri = "http://localhost:" + silentStation.getLocalPort() + "/live/stream";
            host.contextMenu(activity, 4, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            host.idle();
            assertNull(activity.trackInfoTask);
        }
        // After the socket closes, a second of idling shows that the cancelled lookup neither
        // marks the info dialog as showing nor posts a failure toast.
        host.idleFor(1000);
        assertFalse(controller.get().showingTrackInfo);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric does not restore an activity's managed dialogs after recreation, as the
     * platform does; the test shows them again, which calls onPrepareDialog as the platform does.
     */
    @Test
    public void theDialogALookupAndTheStatusLineSurviveRotation() {
        // Playing row 0 gives the status line a title, which must also come back after recreation.
        host.play(controller.get(), 0);
        host.contextMenu(controller.get(), 0, "Track info");
        infoDialog().dismiss();
        // The flag is set by hand because dismissing the dialog cleared it, and the test wants the
        // state of an open dialog at recreation.
        controller.get().showingTrackInfo = true;
        controller.recreate();
        host.idle();
        controller.get().showDialog(2);
        assertEquals("Placeholder Artist", text(infoDialog(), R.id.artist_text));
        assertEquals("Placeholder track one", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        infoDialog().dismiss();

        Audio569846 activity = controller.get();
        // Showing dialog 3 with gettingTrackInfo set starts trackInfoTask; the task is cancelled
        // before recreation, yet showing the dialog again in the new activity still leads to the
        // full info for item 0.
        activity.gettingTrackInfo = ((PlaylistAdapter) host.rows(activity).getAdapter()).playlist.getItem(0);
        activity.showDialog(3);
        activity.trackInfoTask.cancel(true);
        controller.recreate();
        controller.get().showDialog(3);
        Dialog restored = infoDialog();
        assertEquals("Placeholder track one", text(restored, R.id.title_text));
        assertEquals("Placeholder Artist", text(restored, R.id.artist_text));
        assertEquals("Placeholder Album", text(restored, R.id.album_text));
        assertEquals("2001", text(restored, R.id.year_text));
    }

    @Test
    public void theStatusPageParsing() {
        // Fields are current listeners, status, peak, maximum, unique and bitrate, then the title;
        // everything after the sixth comma is the title, so its own comma survives.
        PlaylistResult result = PlaylistResult.parse("<html><body>3,1,7,50,2,96,Song, with a comma</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.onlineStatus);
        assertEquals(7, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(96, result.bitrate);
        assertEquals("Song, with a comma", result.getStreamTitle());
        // Fewer than seven fields, or a non-number where a number is expected, gives null rather
        // than a partial result.
        assertNull(PlaylistResult.parse("<html><body>3,1,7</body></html>"));
        assertNull(PlaylistResult.parse("<html><body>x,1,7,50,2,96,Song</body></html>"));
        assertEquals("", PlaylistResult.empty().getStreamTitle());
        // empty() always returns the same instance, with "" as its title.
        assertTrue(PlaylistResult.empty() == PlaylistResult.empty());
    }
}
