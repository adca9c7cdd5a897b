package com.alneRia;

/**
 * The download cache settings: whether tracks are cached, and whether queued tracks download
 * without being asked.
 */
final class CachePrefs {
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownload = false;

    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownload() {
        return autoDownload;
    }
}
