/*
 * Checks the playlist manager's jobs as the activity drives them, and the rows they give. The
 * first launch expands the playlist, saves it to FILE and shows five rows; a later launch loads
 * the file while it is under a day old and expands again once it is older. A new Host clears the
 * app's statics but keeps the app's files, so it acts as a restart over the same storage. Refresh,
 * cancel, the no-network case, sharing and the row layout are checked the same way.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The list's rows, sharing, and the playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class PlaylistTest {
    private static final String FILE = "Audio569846_playlist.json";

    private static String rowTitle(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private File savedFile(Host host) {
        return host.app.getFileStreamPath(FILE);
    }

    private Audio569846 launchAndSave(Host host) {
        // The manager's preferences are cleared, so the wait is not met by an earlier SAVED
        // status; it then waits for SAVED and for the file on disk.
        host.app.getSharedPreferences(Audio569846_PlaylistManager.PLAYLIST_MANAGER_PREF, 0).edit().clear().commit();
        Audio569846 activity = host.launch().get();
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED && savedFile(host).exists());
        return activity;
    }

    private void edit(Host host, String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(savedFile(host).toPath()), StandardCharsets.UTF_8);
        // Only the first match is replaced, and from is a regex, so special characters in it need
        // escaping.
        Files.write(savedFile(host).toPath(), json.replaceFirst(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutASavedFileTheManagerExpandsSavesAndTheRowsShow() throws Exception {
        Host host = new Host();
        RecyclerView rows = host.rows(launchAndSave(host));
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Placeholder track one", rowTitle(rows, 0));
        String json = new String(Files.readAllBytes(savedFile(host).toPath()), StandardCharsets.UTF_8);
        // The saved JSON escapes the slash in the id as \/.
        assertTrue(json.contains("\"playlistId\":\"Audio569846\\/playlist_1010048_636870_569846\""));
    }

    @Test
    public void aFileUnderADayOldIsLoadedAndAnOlderOneExpandedAgain() throws Exception {
        Host host = new Host();
        launchAndSave(host);
        edit(host, "Placeholder track one", "Loaded from the file");
        Host second = new Host();
        RecyclerView rows = second.rows(launchAndSave(second));
        // The edited title appearing after the restart shows that the file was loaded rather than
        // expanded.
        assertEquals("Loaded from the file", rowTitle(rows, 0));

        // Moving the timestamp two days back makes the file too old, so the third launch expands
        // again and row 0 ends with the expanded title.
        edit(host, "\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
        Host third = new Host();
        RecyclerView expanded = third.rows(launchAndSave(third));
        third.await(() -> "Placeholder track one".equals(rowTitle(expanded, 0)));
    }

    @Test
    public void refreshShowsItsProgressUntilExpanded() {
        Host host = new Host();
        Audio569846 activity = host.launch().get();
        host.rows(activity);
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Refresh puts a progress action view on the menu item, and it is removed once the
        // expansion ends.
        assertNotNull(refresh.getActionView());
        host.await(() -> refresh.getActionView() == null);
        // The save runs after the EXPANDED broadcast that ends the progress.
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        Host host = new Host();
        Audio569846 activity = host.launch().get();
        host.rows(activity);
        Audio569846_PlaylistManager manager = host.service(Audio569846_PlaylistManager.class);
        String prefix = Audio569846_PlaylistManager.getActionPrefix();
        // The cancel comes before the expand, and the expansion still ends as CANCELLED_EXPANDING;
        // the load sent after it ends as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 90);
        manager.onStartCommand(new Intent(prefix + "action.EXPAND"), 0, 91);
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) == PlaylistStatus.CANCELLED_EXPANDING);
        manager.onStartCommand(Audio569846_PlaylistManager.createLoadIntent(host.app, FILE), 0, 92);
        host.await(() -> Audio569846_PlaylistManager.readStatus(host.app) == PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void aListThatIsNotExpandableIsBuiltAtOnce() {
        Host host = new Host();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the five rows are built at once, the status stays UNKNOWN and no
        // file is written.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Audio569846 activity = host.launch().get();
        assertEquals(5, host.rows(activity).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio569846_PlaylistManager.readStatus(host.app));
        assertFalse(savedFile(host).exists());
    }

    @Test
    public void shareFromARowAndFromTheToolbar() {
        Host host = new Host();
        Audio569846 activity = host.launch().get();
        host.contextMenu(activity, 0, "Share");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from a row sends the row's title and file name.
        assertEquals("Listening to Placeholder track one track1.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Before anything plays, the toolbar share names the app; once row 2 plays, it sends that
        // track's title and URI.
        assertEquals("Listening to Lagu Siti Nurhaliza", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.play(activity, 2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote track three http://localhost:8571/music/track3.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRowImageIsMeasuredToItsAspectRatio() {
        Host host = new Host();
        View image = host.rows(host.launch().get()).getChildAt(0).findViewById(R.id.row_image);
        // The row image measures 64 by 48, a 4:3 ratio.
        assertEquals(48, image.getMeasuredHeight());
        assertEquals(64, image.getMeasuredWidth());
    }
}
