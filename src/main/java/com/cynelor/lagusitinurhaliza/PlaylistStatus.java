/*
 * Lists the states of loading, expanding and saving a playlist; each state is stored and read back
 * by its name.
 */
package com.cynelor.lagusitinurhaliza;

/** The playlist manager's status, kept by name in preferences and extras. */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
