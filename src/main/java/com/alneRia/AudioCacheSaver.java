/*
 * Saves one download cache map to disk on an IntentService worker thread and reports the outcome
 * as a local broadcast. Each start intent names a file. onHandleIntent looks up the map
 * AudioCacheService holds under that name and writes it to the same-named file in the app's files
 * dir. The broadcast's action ends in SAVED or ERROR and carries the file name back. onCreate puts
 * the service in the foreground before any intent is handled, through startInForeground, which
 * AudioCacheUpdater also calls.
 */
package com.alneRia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files dir, in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Read from the start intent and copied onto the result broadcast, so receivers can tell which
     * file a result belongs to.
     */
    private static final String EXTRA_FILENAME = "com.alneRia.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so the notification is up before the write starts.
        startInForeground(this);
    }

    /**
     * Services started with startForegroundService must show a notification at once.
     */
    static void startInForeground(Service service) {
        // The notification id comes from an id resource and "audio_cache" is the channel it is
        // posted to; its title is that channel's string.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or the write throws; only a
        // completed writeTo turns it into SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome is part of the action, e.g. "com.alneRia.AudioCacheSaver.broadcast.SAVED",
        // so receivers filter on the action rather than on an extra.
        Intent broadcast = new Intent("com.alneRia.AudioCacheSaver.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because IntentFilter matching requires
        // every category on the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
