/*
 * Receives a cache record's new status each time AudioCacheMap sets one.
 */
package com.cynelor.lagusitinurhaliza;

interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
