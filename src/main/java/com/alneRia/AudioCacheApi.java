package com.alneRia;

/**
 * The download cache, as AudioCacheService offers it.
 */
interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
