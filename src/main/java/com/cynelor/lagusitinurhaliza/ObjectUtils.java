/*
 * One static helper comparing two possibly null references with equals.
 */
package com.cynelor.lagusitinurhaliza;

final class ObjectUtils {
    /** Null-safe equality: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
