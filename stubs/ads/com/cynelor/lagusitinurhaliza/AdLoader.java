package com.cynelor.lagusitinurhaliza;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad area
 * empty.
 */
final class AdLoader {
    static void load(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
