/*
 * Drives the player screen end to end. Each test launches the activity on a fresh Host, waits for
 * the playlist's rows, and takes the Host's cached AudioService, which is the instance the
 * activity binds to and which the started intents reach. Taps, menu items and seek bar moves go
 * through the views; the Host then idles so the intents reach the service, and the assertions read
 * both the service's state and the views. Every track lasts Host.TRACK_MILLIS, so totals show
 * 0:03, and idling that long reaches a track's end.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** Playing the list through AudioService from the screen, also across rotations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class PlayerTest {
    private Host host;
    private ActivityController<Audio569846> controller;
    /**
     * Reassigned after each rotation, because recreate builds a new activity instance.
     */
    private Audio569846 activity;
    private AudioService service;

    @Before
    public void launch() {
        // Every test starts with rows on screen, because host.rows waits for the playlist. The
        // service is the instance that the Host's bindings created in its constructor.
        host = new Host();
        controller = host.launch();
        activity = controller.get();
        host.rows(activity);
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 300 ms lets the click's intent reach the service and the player finish preparing, as
        // Host.play does.
        host.idleFor(300);
    }

    private int currentRow() {
        // Reads the screen adapter's playlist rather than the service's, so it shows the selection
        // even while the service holds another list.
        return ((PlaylistAdapter) host.rows(activity).getAdapter()).playlist.getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        host.play(activity, 0);
        assertTrue(service.isPlaying());
        assertEquals("Placeholder track one", text(R.id.track_title));
        // The total shows 0:03 because TRACK_MILLIS is 3000.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The foreground notification's content intent must reopen this activity and flag that it
        // came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio569846.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        host.idleFor(1500);
        // 300 ms in play plus 1500 ms, less the 100 ms preparation, gives about 1.7 s, which shows
        // as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.play(activity, 0);
        host.idleFor(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks, so its visibility 500 ms later differs from now.
        int before = time.getVisibility();
        host.idleFor(500);
        assertNotEquals(before, time.getVisibility());
        int position = service.getPosition();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Placeholder track one", service.getTitle());
        // Resuming keeps the position, so it is at least where the pause left it.
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhilePlaying() {
        host.play(activity, 0);
        click(R.id.next);
        assertEquals("Placeholder track two", service.getTitle());
        click(R.id.prev);
        assertEquals("Placeholder track one", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhileTheServiceHoldsAnotherList() {
        Playlist other = new Playlist();
        other.playlistId = "another/list";
        // A playlist with another id makes the screen's list not match the service's. next and
        // prev then only move the screen's selection, starting from row 0, and nothing plays.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(0, currentRow());
        click(R.id.next);
        assertEquals(1, currentRow());
        click(R.id.prev);
        assertEquals(0, currentRow());
        assertFalse(service.isPlaying());
    }

    @Test
    public void theCurrentTrackSurvivesRotations() {
        List<Intent> loaded = host.listen(Audio569846_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        // Each rotation waits for one more playlist-loaded broadcast than before recreate, so the
        // new activity has its list before the test goes on.
        Runnable rotate = () -> {
            int before = loaded.size();
            controller.recreate();
            controller.visible();
            host.await(() -> loaded.size() > before);
            activity = controller.get();
        };
        host.play(activity, 1);
        rotate.run();
        host.play(activity, 3);
        rotate.run();
        // Row 3 is still current after two rotations, and next from it plays the following row.
        assertEquals(3, currentRow());
        click(R.id.next);
        assertEquals("Live station", service.getTitle());

        host.play(activity, 2);
        click(R.id.pause);
        // A pause survives rotation as well: play on the new screen resumes row 2 instead of
        // starting another track.
        rotate.run();
        click(R.id.play);
        assertEquals("Remote track three", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        host.play(activity, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // The menu call only sends the stop, so idle is needed before the service's state is read.
        host.idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.play(activity, 0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The change is reported as coming from the user, at 2000 ms, so the screen then shows
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void indicatorsCycleTheModesWithToastsAndTintAndKeepThem() {
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // The initial color filter is kept to show that turning shuffle on changes the button's
        // tint.
        Object inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles from off to one track to all tracks, so two clicks give all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A second Host clears the statics and launches a new activity, yet the repeat icon still
        // shows the all-tracks mode, and one click wraps it to off.
        Audio569846 again = new Host().launch().get();
        ImageButton repeat = (ImageButton) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuItemsSetTheModesAndShowThemChecked() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // invalidateOptionsMenu and idle rebuild the toolbar menu, so its checked states reflect
        // the modes just chosen.
        activity.invalidateOptionsMenu();
        host.idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void theNextTrackAtATracksEndFollowsTheModes() {
        host.play(activity, 0);
        // With repeat off, a track's end moves to the next track. One click then sets repeat one,
        // so track two plays again.
        host.idleFor(Host.TRACK_MILLIS);
        assertEquals("Placeholder track two", service.getTitle());

        click(R.id.indicator_repeat);
        host.idleFor(Host.TRACK_MILLIS);
        assertEquals("Placeholder track two", service.getTitle());
        assertTrue(service.isPlaying());

        // Two more clicks pass all tracks and return to off, so the end of row 4, the last row,
        // stops the player.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        host.play(activity, 4);
        host.idleFor(Host.TRACK_MILLIS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void thePlayingRowsContextMenuPausesPlaysRestartsAndStops() {
        host.play(activity, 0);
        host.contextMenu(activity, 0, "Pause");
        assertTrue(service.isPaused());
        host.contextMenu(activity, 0, "Play");
        assertTrue(service.isPlaying());
        host.idleFor(1000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Progress is set to 900 so the restart can be seen to reset it to 0, along with the
        // player's position.
        cache.setProgress("track1.mp3", 900);
        host.contextMenu(activity, 0, "Restart");
        assertTrue(service.getPosition() < 500);
        assertEquals(0, cache.getItem("track1.mp3").progress);
        host.contextMenu(activity, 0, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        // The shadow throws this IOException when row 2's remote source is set, so the track
        // cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8571/music/track3.mp3"), new IOException("unreachable"));
        host.play(activity, 2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Remote track three", text(R.id.track_title));
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItFirst() {
        // This service is unknown to the Host and has no playlist. Its load intent is a
        // PendingIntent that starts the playlist manager.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio569846_PlaylistManager.createLoadIntent(activity, "Audio569846_playlist.json");
        Intent play = new Intent(fresh.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.cynelor.lagusitinurhaliza.extra.TRACK_INDEX", 1)
                .putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYLIST_ID", "Audio569846/playlist_1010048_636870_569846")
                .putExtra("com.cynelor.lagusitinurhaliza.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load, 0));
        fresh.onStartCommand(play, 0, 1);
        // onStartCommand returns before any playlist is there. The play waits for the background
        // load, then starts track index 1.
        assertEquals(null, fresh.getPlaylist());
        host.await(() -> fresh.getPlaylist() != null);
        host.idleFor(300);
        assertTrue(fresh.isPlaying());
        assertEquals("Placeholder track two", fresh.getTitle());
    }
}
