/*
 * Looks up a screen's display label from its position in a resource list of activity class names,
 * and falls back to the application's label.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels {
    /**
     * The label of the activity at index in R.array.activity_000_classes. An index outside the
     * array, such as -1, gives the application's label.
     */
    static String get(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names relative to the package, so the package name is put
                // in front to form the component; a class the manifest doesn't register throws
                // NameNotFoundException.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
