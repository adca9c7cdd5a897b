package com.alneRia;

/**
 * One track's entry in the download cache.
 */
final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * True while the downloaded file is kept in the cache.
     */
    boolean cached;
    String filePath = "";
    Status status = Status.NONE;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
