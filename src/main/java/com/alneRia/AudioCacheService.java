/*
 * Keeps a map of audio downloads per cache file and drives the separate downloader, saver, loader
 * and updater services, whose local broadcasts its four receivers turn into item status changes
 * and re-broadcast events. The field cache is the current map and currentFilename names it; maps
 * are also kept in a static name-to-map registry, so selectCache can save the current map and
 * switch to a registered map or load a new one. Each download queued by downloadFile raises
 * activeDownloads and puts the service in the foreground. A DOWNLOADED, CANCELLED or ERROR result,
 * or an updater result, for a counted uri lowers the count in finishDownload, which saves unsaved
 * changes and leaves the foreground at zero. Saves and loads are tracked by savingFilename and
 * loadingFilename, and the saver receiver starts any pending load once a save ends.
 */
package com.alneRia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over the field cache; onBind hands clients a ServiceBinder wrapping
 * this instance, and onStartCommand accepts the save, load, download and delete operations as
 * intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance and keyed by cache filename; it stays null until the first
     * registerCache call, which is why getCache checks for null, and registerCache never passes a
     * null key or value to the ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every receiver registration and every broadcast of this service goes
     * through it, so all its events stay local to the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification: raised in
     * showForegroundNotification, lowered in finishDownload and clamped there at zero.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the field cache belongs to, empty until the first selectCache;
     * downloads carry it as AUDIO_CACHE_FILENAME so the downloader receiver can tell whether a
     * result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, empty when none; startSaving skips a request for the same name,
     * and the saver receiver acts only on results whose FILENAME matches it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, empty when none; startLoading skips a repeat of it, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are applied only when they match it.
     */
    private String loadingFilename;
    /**
     * A load to run after the current save ends; the saver receiver starts and clears it, and
     * startLoading and the LOADED handler clear it when it matches the name they handle.
     */
    private String pendingLoadFilename = "";
    /**
     * Uris queued here or reported DOWNLOADING whose result has not yet arrived; the set is null
     * rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * With lastSaveTime, wall-clock millis deciding hasUnsavedChanges: a change at 1000 after a
     * save at 900 is unsaved, and a later save at 1200 clears it.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Creates the set lazily; adding a uri that is already pending changes nothing, so a
     * DOWNLOADING broadcast for a uri queued here is not stored twice.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or when nothing is pending, so callers need no null checks of their
     * own.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Drops the emptied set back to null, the state addPendingDownload and isPendingDownload
     * expect when nothing is pending.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }

    }

    /**
     * Given to every map this service creates or adopts; it turns the map's delete results into a
     * DELETED broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onFileDeleted(String uri, String path, boolean deleted) {
                    if (deleted)
                        broadcastDeleted(uri, path);
                    else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Runs before onCreate, so this first map has the delete listener but no status listener until
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each status change of an attached map stamps lastChangeTime, broadcasts STATUS_CHANGE with
     * the status name and the uri, and then forwards to the client listener when one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String uri, CacheItem.Status status) {
                    markChanged();
                    Intent in = new Intent();
                    in.setAction("com.alneRia.AudioCache.broadcast.STATUS_CHANGE");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.alneRia.extra.STATUS", status.name());
                    in.putExtra("com.alneRia.extra.FILE", uri);
                    broadcastManager.sendBroadcast(in);
                    if (listener != null)
                        listener.onStatusChanged(uri, status);
                }
            };

    /**
     * Optional client listener, called after the STATUS_CHANGE broadcast only when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * The size handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Builds the notification channel, attaches the status listener to the current map and
     * registers the four receivers; all later broadcasts rely on these registrations.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id must match the one getNotificationBuilder uses,
        // and the channel is low importance, hidden on the lock screen, without badge, lights or
        // vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            notificationManager.createNotificationChannel(c);
        }

        // Replaces a missing or EMPTY map before the listener is attached, so status changes
        // always reach cacheStatusListener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader actions that FileDownloaderReceiver handles.
            IntentFilter in = new IntentFilter("com.alneRia.FileDownloader.broadcast.DOWNLOADED");
            in.addAction("com.alneRia.FileDownloader.broadcast.DOWNLOADING");
            in.addAction("com.alneRia.FileDownloader.broadcast.PROGRESS");
            in.addAction("com.alneRia.FileDownloader.broadcast.CANCELLED");
            in.addAction("com.alneRia.FileDownloader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, in);
        }

        if (saverReceiver == null) {
            IntentFilter in = new IntentFilter("com.alneRia.AudioCacheSaver.broadcast.SAVED");
            in.addAction("com.alneRia.AudioCacheSaver.broadcast.CANCELLED");
            in.addAction("com.alneRia.AudioCacheSaver.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, in);
                // Starts with no save in flight, so the first startSaving call for any name goes
                // ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter in = new IntentFilter("com.alneRia.AudioCacheLoader.broadcast.LOADED");
            in.addAction("com.alneRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            in.addAction("com.alneRia.AudioCacheLoader.broadcast.CANCELLED");
            in.addAction("com.alneRia.AudioCacheLoader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, in);
                // Starts with no load in flight, so the first startLoading call for any name goes
                // ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter in = new IntentFilter("com.alneRia.AudioCacheUpdater.broadcast.SAVED");
            in.addAction("com.alneRia.AudioCacheUpdater.broadcast.CANCELLED");
            in.addAction("com.alneRia.AudioCacheUpdater.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, in);
        }

    }

    /**
     * Applies FileDownloader results: a result belongs here when its cache filename is the current
     * one, or when the current map has an entry for the uri; say a download queued under cache a
     * finishes after switching to b, then with no entry in b it only goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.alneRia.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes the result not current.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.alneRia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
                String path;
                // A download reported here is marked DOWNLOADING and added to the pending set, so
                // its later result is matched by isPendingDownload.
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri))) {
                    path = intent.getStringExtra("com.alneRia.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.alneRia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.alneRia.extra.TO_PATH");
                        // Marking the item cached and DOWNLOADED fires cacheStatusListener, which
                        // stamps lastChangeTime so the next finishDownload or onDestroy saves the
                        // map.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored and the rest of the result is still
                        // applied.
                        if (intent.getBooleanExtra("com.alneRia.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alneRia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload false and skip finishDownload for a counted download.
                        boolean isPending = (isCurrent || isPendingDownload(uri));
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (isPending)
                            finishDownload();
                    }

                    // A result under another cache file goes to AudioCacheUpdater, even when the
                    // block above also applied it because the current map has the uri.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.alneRia.extra.TO_PATH");
                        startUpdater(cacheFilename, uri, path, intent);
                    }
                }
            }

            if ("com.alneRia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
                // Progress for a uri that belongs to no known cache is dropped without touching
                // the notification.
                if (uri == null || uri.length() <= 0 || (!isCurrent && !cache.hasEntry(uri)))
                    return;

                String path;
                // Missing byte counts default to 0; both are cast to int for setProgress.
                long bytesReceived = intent.getLongExtra("com.alneRia.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.alneRia.extra.TOTAL_BYTES", 0);
                path = intent.getStringExtra("com.alneRia.extra.TO_PATH");
                String name = "";
                if (path != null) {
                    name = getFileName(path);
                }
                // Mutates the shared builder, so its content text stays on the file name until
                // downloadFile resets it to empty.
                android.app.Notification n = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)totalBytes, (int)bytesReceived, false)
                        .build();

                // Same id as the foreground notification, so progress updates replace it in place.
                notificationManager.notify(R.id.audio_download_notification, n);
            }

            if ("com.alneRia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri))) {
                    // Every known cancelled item gets CANCELLED, but only a current or pending
                    // download lowers the count.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }

                }
            }

            if ("com.alneRia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri))) {
                    // Status changes even when the error is not counted; the count is lowered only
                    // for a current or pending download.
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.alneRia.extra.ERROR_MESSAGE");
                    // With a message, the message and the uri are sent. Without one,
                    // broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }

        }
    }

    /**
     * Applies AudioCacheUpdater results, where KEY is the uri; SAVED broadcasts DOWNLOADED and may
     * fire autoplay, while only a pending key lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneRia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alneRia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.alneRia.extra.PATH");

                    if (intent.getBooleanExtra("com.alneRia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alneRia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The uri is removed from the pending set before finishDownload, so a repeated
                    // SAVED for it is broadcast again but not counted twice.
                    if (isPendingDownload(key)) {

                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled and failed updates send no broadcast; they only release a pending uri and
            // its count.
            if ("com.alneRia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alneRia.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }

            if ("com.alneRia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alneRia.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }

        }
    }

    /**
     * Applies AudioCacheLoader results; merge-and-delete loads go through finishMergeAndDelete,
     * and normal loads are applied only for the current filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneRia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alneRia.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // finishMergeAndDelete returns false for the current or an unregistered
                        // name, and then nothing is marked or broadcast.
                        if (finishMergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache with mergeExisting re-reads the map registered under this
                        // name, attaches the listeners and merges the current map into it when the
                        // two differ.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Only the load in flight can be cancelled; a stale result leaves loadingFilename
            // alone.
            if ("com.alneRia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.alneRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alneRia.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences, so mergeAndDeleteCache
                // skips that name from then on.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.alneRia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alneRia.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load is ignored; only the normal load in flight
                // reports a generic error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Applies AudioCacheSaver results for the save in flight; all three outcomes clear
     * savingFilename and start any pending load, but only SAVED stamps lastSaveTime and broadcasts
     * SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneRia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on receipt, so changes made after this moment count as unsaved.
                    markSaved();
                    Intent in = new Intent();
                    in.setAction("com.alneRia.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.alneRia.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(in);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.alneRia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.alneRia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE; loader, saver and message-less
     * download errors use it.
     */
    private void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FILE", "");
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Callers pass a uri as filename; it goes under the FILE extra with the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.alneRia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alneRia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alneRia.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the uri as FROM_URI and the
     * local file as TO_PATH.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.DOWNLOADING");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FROM_URI", uri);
        in.putExtra("com.alneRia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FROM_URI", uri);
        in.putExtra("com.alneRia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Sent by downloadFile in place of DOWNLOADED when the cached file is already present.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.ALREADY_IN_CACHE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FROM_URI", uri);
        in.putExtra("com.alneRia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastCancelled(String filename) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastLoaded(String filename) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent in = new Intent();
        in.setAction("com.alneRia.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.alneRia.extra.FROM_URI", uri);
        in.putExtra("com.alneRia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    // these setters apply only to currently loaded cache
    public final void setRetained(String uri, boolean retain) {
        // cache is null only after onDestroy, so these setters then do nothing.
        if (cache == null)
            return;

        cache.setCached(uri, retain);
    }

    // these setters apply only to currently loaded cache
    public final void setProgress(String uri, int progress) {
        if (cache == null)
            return;

        cache.setProgress(uri, progress);
    }

    // these setters apply only to currently loaded cache
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache == null)
            return;

        cache.setStatus(uri, status);
    }

    // these setters apply only to currently loaded cache
    public final void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cache == null)
            return;

        // Progress and status are set in one call on the map.
        cache.setProgressAndStatus(uri, progress, status);
    }

    // these getters apply only to currently loaded cache
    public final String getFilePath(String uri) {
        // Returns an empty path rather than null once the service is destroyed.
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    // these getters apply only to currently loaded cache
    public final String getTempPath(String uri) {
        if (cache != null)
            return cache.getTempPath(uri);
        else
            return "";
    }

    // these getters apply only to currently loaded cache
    public final boolean isCached(String uri) {
        return (cache != null && cache.isCached(uri));
    }

    // these getters apply only to currently loaded cache
    public final boolean hasEntry(String uri) {
        return (cache != null && cache.hasEntry(uri));
    }

    // these getters apply only to currently loaded cache
    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() rather than null once the service is destroyed.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    /**
     * An empty name is ignored and a null map removes the name's registration; the registry is
     * created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Null for an empty name, before any registration, or when the name has no map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Reads getCacheDir from the map, not the currentFilename field.
     */
    public final String getCurrentFilename() {
        if (cache != null)
            return cache.getCacheDir();
        else
            return "";
    }

    /**
     * A null filename throws at length(); the first selection (currentFilename empty) carries the
     * current map's entries into the new one, and later selections save the old map instead, so
     * selectCache("a") then selectCache("b") saves a and starts b without a's entries.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0)
            return;

        if (cache != null) {
            if (filename.equals(currentFilename))
                return;

            boolean canMerge = false;
            if (currentFilename == null || currentFilename.length() <= 0)
                canMerge = true;
            else
                persistCurrentCache();

            switchCache(filename, canMerge);
        } else
            switchCache(filename, false);
    }

    /**
     * Registering first keeps the old map reachable through getCache after switching away;
     * startSaving skips the save when one for this name is already in flight.
     */
    private void persistCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * With current map A under a and loaded map O under old: O absorbs A, becomes the current map
     * and is registered under a, the old file is deleted in the background, old is marked not
     * found and its registration dropped.
     */
    private boolean finishMergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;

        AudioCacheMap cache = getCache(filename);
        if (cache == null)
            return false;

        String path;
        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (cache != this.cache && this.cache != null)
                cache.mergeFrom(this.cache);
            this.cache = cache;
            registerCache(this.currentFilename, this.cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File cacheFile = getFileStreamPath(filename);
        path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The delete result is not used; the name is dropped from the registry either way.
            FileDeleteTask del = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                @Override
                public final void onDeleteFinished(boolean success) {
                }
            });
            del.execute(path); // deleted in background
        }
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename); // discard

        return true;
    }

    /**
     * A name with no registered map gets a fresh map, with the current map's entries when
     * mergeExisting is set. It is registered at once and filled by an asynchronous load, whose
     * LOADED broadcast calls back here with mergeExisting set. currentFilename is updated in both
     * branches.
     */
    private void switchCache(String filename, boolean mergeExisting) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeExisting && previous != null)
                cache.mergeFrom(previous);
            cache.statusListener = cacheStatusListener;
            // Registered before the load starts, so the LOADED handler's call back into
            // switchCache finds a registered map instead of building another.
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            if (newCache != null) {
                newCache.deleteListener = deleteListener;
                newCache.statusListener = cacheStatusListener;
                // Merging only when the maps differ keeps a map from merging into itself on that
                // LOADED callback.
                if (mergeExisting) {
                    if (cache != null && newCache != cache)
                        newCache.mergeFrom(cache);
                }
                cache = newCache;
            }
        }

        // Updated at once even while the load runs, which is what lets the LOADED handler match
        // this name.
        currentFilename = filename;
    }

    /**
     * A different name replaces loadingFilename, so the earlier load's CANCELLED and error results
     * no longer match; merge-and-delete loads start the loader directly and leave this field
     * alone.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent in = new Intent(this, AudioCacheLoader.class);
        in.putExtra("com.alneRia.extra.FILENAME", filename);

        // Set before startService, so an immediate repeat request for the same name is skipped.
        loadingFilename = filename;
        startService(in);
        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * SAVED; startSaving ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Skips empty names, a null map and a save of the same name already in flight; a different
     * name replaces savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))
            return;
        Intent in = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, so getCache(filename) returns this map while the
        // save runs.
        registerCache(filename, cache);

        in.putExtra("com.alneRia.extra.FILENAME", filename);

        savingFilename = filename;
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below that.
        ContextCompat.startForegroundService(this, in);
    }

    /**
     * Receivers go first, then the final save, then the listeners are detached so a map that
     * outlives the service, for example through the static registry, no longer calls into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save still in flight under the same name
            // does not block the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Makes the API methods no-ops and stops the pending delete callback in deleteCachedFile
        // from touching a map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action throws here; START_NOT_STICKY keeps Android from
        // restarting the service with a null intent after killing it.
        String action = intent.getAction();
        String uri;
        boolean overwrite;
        boolean autoplay;

        if (action.equals("com.alneRia.AudioCache.action.START")) {
            // nothing to do
        } else if ("com.alneRia.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
            // Falls back to the current name; if both are empty, startSaving ignores the request.
            if ((filename == null || filename.length() <= 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.alneRia.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if ("com.alneRia.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.alneRia.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading ignores an empty name and a load already
            // in flight.
            if ((filename == null || filename.length() <= 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            startLoading(filename);
        } else if ("com.alneRia.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do
        } else if ("com.alneRia.AudioCache.action.DOWNLOAD".equals(action)) {
            uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.alneRia.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.alneRia.extra.AUTOPLAY", false);
            // A null autoplay intent is allowed; downloadFile then only downloads.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alneRia.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if ("com.alneRia.AudioCache.action.DELETE".equals(action)) {
            uri = intent.getStringExtra("com.alneRia.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * One builder is reused for the queued and progress notifications on the audio_cache channel,
     * as an ongoing, silent-after-first-alert service notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no cache, the uri is empty, or caching is disabled. Only
     * a newly queued download shows the notification and raises the count.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the cache and uri checks, so a pending uri returns true without a second
        // download, notification or count.
        if (isPendingDownload(uri))
            return true;

        if (cache != null && uri != null && uri.length() > 0) {
            // An item marked cached whose file is missing falls through and is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    // Setting READY goes through cacheStatusListener, so clients get STATUS_CHANGE
                    // as well as ALREADY_IN_CACHE.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    // Nothing to download: a download-and-play plays the cached file at once.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }

            // With caching disabled nothing is queued and the method returns false.
            if (CachePrefs.isCacheEnabled()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cache.getCacheDir()).mkdirs(); // may be currently non-existing
                // The generated path is stored in the map first, and the intent reads it back from
                // there.
                String path = cache.generatePath(uri);
                cache.setFilePath(uri, path);

                Intent in = new Intent(this, FileDownloader.class);
                in.putExtra("com.alneRia.extra.FROM_URI", uri);
                in.putExtra("com.alneRia.extra.TO_PATH", cache.getFilePath(uri));
                // Audio is requested through the accept header, and HTML replies are listed as
                // unacceptable.
                in.putExtra("com.alneRia.extra.ACCEPT_HEADER", "audio/*");
                in.putExtra("com.alneRia.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache, which the downloader receiver compares
                // to tell current from stale results.
                in.putExtra("com.alneRia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                in.putExtra("com.alneRia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    in.putExtra("com.alneRia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                in.putExtra("com.alneRia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                in.putStringArrayListExtra("com.alneRia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                android.app.Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground and the count are set before the downloader starts, and the uri is
                // added to the pending set right after, so its result lowers the count exactly
                // once.
                showForegroundNotification(n);
                startService(in);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the status here stays unchanged until the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status != null && (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)) {
                // Tagged with the current cache filename like the download intent.
                Intent in = new Intent("com.alneRia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                in.putExtra("com.alneRia.extra.FROM_URI", uri);
                in.putExtra("com.alneRia.extra.TIMESTAMP", System.currentTimeMillis());
                in.putExtra("com.alneRia.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(in);
            }
        }
    }

    /**
     * Needs a cache filename, uri and path; otherwise the result of a non-current download is
     * dropped.
     */
    private void startUpdater(String cacheFilename, String fromUrl, String path, Intent downloaderIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty())
            return;

        if (fromUrl == null || fromUrl.isEmpty())
            return;

        if (path == null || path.isEmpty())
            return;

        Intent in = new Intent("com.alneRia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

        // All of the downloader broadcast's extras are copied first, and the filename, KEY and
        // PATH set below take precedence.
        if (downloaderIntent != null)
            in.putExtras(downloaderIntent.getExtras());

        in.putExtra("com.alneRia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        in.putExtra("com.alneRia.extra.KEY", fromUrl);
        in.putExtra("com.alneRia.extra.PATH", path);

        ContextCompat.startForegroundService(this, in);

    }

    private void showForegroundNotification(android.app.Notification n) {
        // Every queued download raises the count; its result lowers it again in finishDownload.
        activeDownloads++;
        // Uses the same notification id as the progress updates, so there is one download
        // notification.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Two queued downloads give a count of 2; the first result takes it to 1 and stays in the
     * foreground, the second reaches 0, saves if changed and removes the notification.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            // The clamp keeps extra results from driving the count below zero for later downloads.
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final boolean deleteCachedFile(String uri) {
        // Applies only to items of the current map marked cached while caching is enabled;
        // otherwise false.
        if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled() && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File dstFile = new File(path);

                // A present file is deleted in the background and the item updated in the
                // callback; a missing file updates the item at once without a DELETED broadcast.
                if (dstFile.exists()) {
                    FileDeleteTask tsk = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (cache == null) return; // the service is gone
                            if (success) {
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));

                        }
                    });
                    tsk.execute(path);
                } else {
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            // Returns true once the request is accepted, even for an empty path or before the
            // background delete finishes.
            return true;
        }
        return false;
    }



    /**
     * Preference file holding the not-found flags, each keyed as PREF_NOTFOUND plus the cache
     * filename.
     */
    final static String AUDIO_CACHE_SERVICE_PREF = "AudioCacheService";
    static final String PREF_NOTFOUND = "notfound_";
    /**
     * Empty or null names are ignored; apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREF, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_NOTFOUND + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * A name never marked reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREF, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(PREF_NOTFOUND + filename, notFound);
        }
        return notFound;
    }

    /**
     * Takes the text after the last '/', or after the last backslash when there is no '/':
     * "/data/x/song.mp3" gives "song.mp3", a name without separators is returned as is, and null
     * gives "".
     */
    static String getFileName(String fileName) {
        int slash;

        if (fileName == null)
            return "";

        slash = fileName.lastIndexOf('/');
        if (slash < 0) {
            slash = fileName.lastIndexOf('\\');
        }
        if (slash >= 0)
            return fileName.substring(slash + 1);
        else
            return fileName;
    }

    /**
     * A null filename throws at length(); names marked not found and the current name are skipped,
     * and the loader's result is applied by AudioCacheLoaderReceiver through finishMergeAndDelete.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFilename))
            return;

        Intent in = new Intent(this, AudioCacheLoader.class);
        in.putExtra("com.alneRia.extra.FILENAME", filename);
        // The flag routes the loader's results to the merge-and-delete branches, and
        // loadingFilename is not set, so a normal load can run alongside.
        in.putExtra("com.alneRia.extra.MERGE_AND_DELETE", true);

        startService(in);
    }

}
