/*
 * Resolves colours and resources from a context's theme. getBaseColor and getAdjustedColor
 * together give an active colour and its faded, disabled form, both read from the same themed
 * context.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    /** The colour a theme attribute gives, or -1 when the theme has none. */
    static int getThemeColor(Context context, int attrId) {
        // The TypedArray is recycled in finally, only after getColor has read it. The -1 default
        // is the same int as opaque white, so the two read alike.
        TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The resource a theme attribute points at, or 0 when none. */
    static int getThemeResource(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to the final value; a
        // value that is not a resource leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemeWrapper(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed context's primary text colour: the colour drawn on its background. */
    static int getBaseColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour with its alpha scaled by the theme's disabled alpha: the inactive colour. */
    static int getAdjustedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme does not define disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // For example, an opaque colour (alpha 255) with disabledAlpha 0.5 gets alpha 128, which
        // is 127.5 rounded; red, green and blue are kept.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
