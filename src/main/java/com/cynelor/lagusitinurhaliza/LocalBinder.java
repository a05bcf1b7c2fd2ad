/*
 * Lets clients in the same process reach the service through serviceRef; once the service is
 * collected, get() returns null.
 */
package com.cynelor.lagusitinurhaliza;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for clients in this process. It holds its service weakly. */
class LocalBinder extends Binder {
    final WeakReference<Object> serviceRef;

    LocalBinder(Object service) {
        serviceRef = new WeakReference<>(service);
    }
}
