/*
 * Runs load requests one at a time on a worker thread: it reads a named cache file from the app's
 * files dir, registers the map under that name with AudioCacheService, and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir in the background and registers its map with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.alneRia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.alneRia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The name is looked up in the app's private files dir, and a missing file only changes
        // the result, with nothing registered.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                // readFrom wraps JSON and bad status errors as IOException, so they end up here
                // too.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.alneRia.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The filename and merge flag are echoed back, so a receiver knows which file the result
        // is for and what to do next.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
