/*
 * Starts the local music host and launches the activity through Host, then waits until the list
 * shows a row. It draws the whole window into a bitmap, saves it as a PNG and prints every visible
 * text. The music host is stopped in finally, so a failure does not leave it running.
 */
package com.cynelor.lagusitinurhaliza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: opens the launcher activity under Robolectric with the music host
 * stand-in running, writes target/screen.png and prints the texts on screen.
 * It is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TagReader.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        MusicHost musicHost = MusicHost.start();
        try {
            Host host = new Host();
            Audio569846 activity = host.launch().get();
            // Waiting for at least one child row means the picture shows the loaded list rather
            // than an empty one.
            host.await(() -> ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist or the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print(root);
        } finally {
            musicHost.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and the rest print depth first in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
