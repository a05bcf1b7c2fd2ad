/*
 * Robolectric checks of the screen as it first opens, with nothing chosen: the toolbar title, the
 * player controls, the hidden pause button with "No track", the ad container and the track list,
 * and the go-to-current-track option answering with a toast when there is no current track. Each
 * test builds its own Host and launches a fresh activity.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
public class ScreenTest {
    @Test
    public void opensWithToolbarControlsAndNoTrack() {
        Host host = new Host();
        Audio569846 activity = host.launch().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Lagu Siti Nurhaliza", toolbar.getTitle().toString());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total }) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);
    }

    @Test
    public void gotoCurrentTrackAnswers() {
        Audio569846 activity = new Host().launch().get();
        // A RoboMenuItem carrying only the id is passed to the handler directly, so no options
        // menu has to be inflated or opened.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
