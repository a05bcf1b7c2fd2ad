/*
 * Hands out distinct request codes from one shared atomic counter, so concurrent callers never
 * collide; the first code is 1001.
 */
package com.cynelor.lagusitinurhaliza;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    /** A request code no earlier call has returned in this process. */
    static int next() {
        return last.incrementAndGet();
    }
}
