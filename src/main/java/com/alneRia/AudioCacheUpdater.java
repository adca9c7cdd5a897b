/*
 * Marks one downloaded track as cached in a named cache file and saves that file, on an
 * IntentService worker thread in the foreground. The map comes from AudioCacheService if it holds
 * one under that name. Otherwise it is read from the file, or created empty with the default size
 * when no file exists. The entry keyed by the track's uri gets its file path, the cached flag and
 * DOWNLOADED status, and then the whole map is written back. A local broadcast ending in SAVED or
 * ERROR then echoes the start intent's extras.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry becomes
 * cached, with its file, and the file is saved. The result broadcast carries the downloader's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.alneRia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.alneRia.extra.KEY";
    private static final String EXTRA_PATH = "com.alneRia.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All three values come from the start intent; filename names both the registered map and
        // the file in the files dir.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Reading the saved file when no map is registered keeps that file's other entries
            // when the map is written back over it.
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The three setters run before writeTo so the file holds the complete entry; an
            // IOException from reading or writing leaves result at ERROR.
            cache.setFilePath(uri, path);
            cache.setCached(uri, true);
            cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.alneRia.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start intent's extras lets receivers match the result to the key, path and
        // cache file name they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
