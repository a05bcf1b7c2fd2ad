/*
 * Gives every screen one creation sequence: ConnectivityUtil is initialised, the subclass builds
 * its layout, an optional toolbar becomes the action bar, and Up is offered according to the
 * subclass's answer. Work that needs the finished screen, the ad load and the toolbar colour
 * lookup, is posted to the main thread's queue so it runs after onCreate returns. Subclasses
 * supply the layout, flags, analytics names and parent class names through the abstract hooks.
 */
package com.cynelor.lagusitinurhaliza;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar the action bar, shows Up only when a parent screen is reachable, and hands
 * the toolbar theme's colours and the delayed ad load to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    static class ParentChecker {
        /**
         * True when one of the activity's parent classes, other than the activity itself, is
         * in this package.
         */
        boolean isParentReachable(AndromoActivity activity, String theme) {
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // Skipping the activity's own class keeps a screen that lists its own name from
                // offering Up to itself; the first other name that loads is enough.
                if (!className.equals(own)) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not reachable; try the next one.
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** A colour of -1 is one the toolbar theme doesn't give. */
    protected abstract void onToolbarSwatchReady(int baseColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            // findViewById only finds the toolbar after setContentView() has run; a layout without
            // R.id.toolbar keeps whatever action bar the theme gives.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Read after the toolbar is installed, because getSupportActionBar() returns the
            // toolbar only once setSupportActionBar() has run.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting defers this work until after onCreate returns, so the subclass's views and
        // fields are in place when it runs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The screen may have been finished while it was being created; then neither the
                // ad nor the colours are wanted.
                if (isFinishing()) {
                    return;
                }
                onDelayedAdLoad();
                // A theme without R.attr.toolbar_theme yields 0, and the base colour is then
                // reported as -1; the accent is always -1 from here.
                int themeRes = ThemeUtils.getThemeResource(AndromoActivity.this, R.attr.toolbar_theme);
                int baseColor = themeRes != 0
                        ? ThemeUtils.getThemeColor(ThemeUtils.getThemeWrapper(AndromoActivity.this, themeRes), R.attr.colorPrimary)
                        : -1;
                onToolbarSwatchReady(baseColor, -1);
            }
        });
    }

    /**
     * Empty here; a subclass overrides it, and it runs once from the posted task unless the screen
     * is already finishing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the action bar's title when there is one, else the window title.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** The screen inflates its own menu; the inflater and flag are for screens that share one. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
