/*
 * Runs file downloads one at a time on a background worker and reports each stage through local
 * broadcasts that carry the request's extras. onHandleIntent reads the request, and downloadFile
 * resolves the target file, holds a Wi-Fi lock, announces the start and hands a ProgressListener
 * to Downloader. onHandleIntent then announces completion or cancellation. Cancel requests arrive
 * on the main thread in onStartCommand and are matched against the running download through the
 * volatile fromUri, timestamp and listener fields that the worker writes. A matched cancel sets
 * the service and listener flags, broadcasts CANCELLED and stops the service.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Each broadcast copies the request's extras and then sets EXTRA_FROM_URI, so receivers can
     * tell which request it concerns; DOWNLOADING and DOWNLOADED also carry EXTRA_TO_PATH with the
     * resolved absolute path.
     */
    public final static String ACTION_BROADCAST_DOWNLOADING = "com.alneRia.FileDownloader.broadcast.DOWNLOADING";
    public final static String ACTION_BROADCAST_DOWNLOADED = "com.alneRia.FileDownloader.broadcast.DOWNLOADED";
    public final static String ACTION_BROADCAST_PROGRESS = "com.alneRia.FileDownloader.broadcast.PROGRESS";
    public final static String ACTION_BROADCAST_ERROR = "com.alneRia.FileDownloader.broadcast.ERROR";
    public final static String ACTION_BROADCAST_CANCELLED = "com.alneRia.FileDownloader.broadcast.CANCELLED";

    public final static String ACTION_CANCEL = "com.alneRia.FileDownloader.action.CANCEL";

    /**
     * On a request, EXTRA_TIMESTAMP stamps the download; on a cancel, it lets an older cancel be
     * told apart from one meant for the current download.
     */
    public static final String EXTRA_FROM_URI = "com.alneRia.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.alneRia.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.alneRia.extra.OVERWRITE";
    public static final String EXTRA_TO_PATH = "com.alneRia.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.alneRia.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.alneRia.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.alneRia.extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alneRia.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.alneRia.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a reference to the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag both the service and the running listener, so a download in progress stops
        // reporting progress and is handled as cancelled once it returns.
        cancelled = true;
        ProgressListener listener = this.listener;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running, an empty URI never matches,
                // and otherwise the cancel must name the current download's URI.
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    cancelled = true;
                    ProgressListener listener = this.listener;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reported with the current download's URI, which equals the cancel's whenever
                    // the cancel gave one.
                    broadcastCancelled(this.fromUri, intent);
                    // stopSelf() without a start id stops the service even if more requests are
                    // queued.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, cancels included, which is why
        // onHandleIntent skips ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is done in onStartCommand; the copy queued here has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in the fields before downloading, so a cancel arriving meanwhile can be compared
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins even when downloadFile returned a file; a null result means an ERROR
        // broadcast was already sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            final String fromUri = this.fromUri;
            String filePath = result.getAbsolutePath();
            Intent broadcast;
            broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File to = new File(toPath);
        // When toPath names a directory, the file name comes from the URL: a URL ending in
        // /files/report.pdf is saved as report.pdf in that directory.
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, filename);
        }

        // if the file exists, no need to download again
        if (!overwrite && to.exists()) {
            // Returned without a DOWNLOADING broadcast, so the caller gets only DOWNLOADED for a
            // file already present.
            return to;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appforge-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String filePath = to.getAbsolutePath();
            Intent broadcast;
            broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcast);

            // Kept in a field so onStartCommand and onDestroy can flag this listener; it gets its
            // own copy of the request intent.
            this.listener = new ProgressListener(fromUri, new Intent(sourceIntent));
            Downloader.download(fromUri, to, acceptHeader, unacceptableMimeTypes,
                    listener);
            return to;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Runs however the try block ends, so the lock is released after success and failure
            // alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    volatile ProgressListener listener;

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts PROGRESS for one download and carries the cancel flag that onStartCommand and
     * onDestroy set while that download runs.
     */
    final class ProgressListener implements Downloader.DownloadListener {
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // report progress every 5% of the total, but no more often than every 2 MB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5 MB, while 10 MB gives 0.5 MB, so the 2 MB floor
            // applies, as it does while totalBytes is still 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent sourceIntent = this.sourceIntent;
                Intent broadcast;
                broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The flag goes back to the caller, so it can learn of a cancel at each progress
            // report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
