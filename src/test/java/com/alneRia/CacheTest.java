/*
 * Tests the audio download cache end to end against a local SampleServer, with AppHost delivering
 * started intents and posted work so each download runs on the test thread. setUp clears the
 * static cache maps a service registers, builds the cache service and records the FileDownloader
 * broadcasts in the order they arrive; actions() cuts their shared prefix so tests compare short
 * names. The service tests drive AudioCacheService through start intents or direct calls, then
 * check entry status, files on disk and the saved cache file. The screen tests open a full screen,
 * long-press a track row and pick context-menu entries by their group id. tearDown gives back the
 * screens' and the recorder's receivers, destroys the service and stops the server.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache: AudioCacheService with FileDownloader and its loader, saver and updater, and
 * the cache entries of the full screens' context menus.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The track's full url on the sample server's port; the cancel test opens a raw socket to this
     * same port, 18089.
     */
    private static final String URI = "http://localhost:18089" + SampleServer.REMOTE_TRACK;
    /**
     * Prefix of the cache service's start actions; startService appends DOWNLOAD or DELETE to it.
     */
    private static final String ACTION = "com.alneRia.AudioCache.action.";
    /**
     * Prefix of the downloader's broadcast actions, both for the filter in setUp and for the cut
     * in actions().
     */
    private static final String FD = "com.alneRia.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.alneRia.extra.FROM_URI";
    /**
     * The cache file most tests select; setUp unregisters it with the others, so no map is left in
     * memory from an earlier test.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private SampleServer server;
    private AppHost host;
    private AudioCacheService service;
    /**
     * Filled by recorder in delivery order; the order assertions on actions() depend on that.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SampleServer();
        // AppHost resets the broadcast manager and the static cache maps, so it is built before
        // the service and before the recorder is registered.
        host = new AppHost();
        // The cache maps a service registers outlive it, as in one process; each test starts anew.
        for (String name : new String[]{CACHE_FILE, "old.dat", "Audio600961_cache.dat", "Audio600967_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // The same instance AppHost bound for the screens, so screen tests and direct checks look
        // at one service.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Local broadcast receivers outlive a test: the screens and the service give theirs back.
        for (ActivityController<?> screen : screens) screen.pause().stop();
        // The recorder is unregistered before the service is destroyed and the server stopped.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        service.onDestroy();
        server.stop();
    }

    /**
     * Short names of the recorded broadcasts: FD + "DOWNLOADED" becomes "DOWNLOADED".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(FD.length()));
        return actions;
    }

    /**
     * Sends the cache service ACTION + action with the url in FROM_URI, then runs until no started
     * intent or posted work is left, so a download has ended before this returns.
     */
    private void startService(String action, String uri) {
        host.start(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri));
        host.run();
    }

    @Test
    public void downloadIntentCachesTheTrackWithProgressSavesItAndANewServiceLoadsIt() throws Exception {
        // Three megabytes, more than the 2 MB report interval, so a PROGRESS broadcast falls
        // between DOWNLOADING and DOWNLOADED.
        int size = 3 * 1024 * 1024;
        server.answer(SampleServer.REMOTE_TRACK, 200, "audio/mpeg", new byte[size]);
        service.selectCache(CACHE_FILE);
        startService("DOWNLOAD", URI);

        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        // indexOf finds the first PROGRESS broadcast, the one the bounds below check.
        Intent progress = broadcasts.get(actions.indexOf("PROGRESS"));
        // The first report comes after the listener's interval (2 MB here), before the end.
        long bytes = progress.getLongExtra("com.alneRia.extra.PROGRESS_BYTES", 0);
        assertTrue(bytes >= 2 * 1024 * 1024 && bytes < size);
        assertEquals(size, progress.getLongExtra("com.alneRia.extra.TOTAL_BYTES", 0));
        String path = service.getFilePath(URI);
        // The cached file lies under the cache folder the empty map reports.
        assertTrue(path.startsWith(AudioCacheMap.EMPTY.getCacheDir()));
        assertEquals(size, new File(path).length());
        assertTrue(service.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(URI).status);
        // The saved cache file itself, read back without the service, already marks the url as
        // cached.
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath(CACHE_FILE)).isCached(URI));

        // Another process: nothing in memory, the entry comes back from the file.
        service.onDestroy();
        // Dropping the registered map makes the new service read CACHE_FILE instead of reusing the
        // old map.
        AudioCacheService.registerCache(CACHE_FILE, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache(CACHE_FILE);
        host.run();
        assertTrue(service.isCached(URI));
        assertEquals(path, service.getFilePath(URI));

        // Into a folder, the file is named after the url.
        File folder = new File(host.app.getCacheDir(), "downloads");
        folder.mkdirs();
        // host.start runs the downloader's onHandleIntent on this thread, so the file's length can
        // be checked straight after without host.run.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, URI)
                .putExtra("com.alneRia.extra.TO_PATH", folder.getPath()));
        assertEquals(size, new File(folder, "remote.mp3").length());
    }

    @Test
    public void aTrackCachedBeforeACacheFileIsChosenStaysCachedInTheFileChosen() {
        // No cache file is selected yet; the download goes into the map in memory.
        startService("DOWNLOAD", URI);
        assertTrue(service.isCached(URI));
        // Choosing a file afterwards must keep the entry made before it.
        service.selectCache(CACHE_FILE);
        host.run();
        assertTrue(service.isCached(URI));
    }

    @Test
    public void deleteIntentRemovesTheFileAndClearsTheEntry() {
        service.selectCache(CACHE_FILE);
        startService("DOWNLOAD", URI);
        String path = service.getFilePath(URI);
        assertTrue(new File(path).exists());

        // DELETE both removes the file and leaves the entry not cached.
        startService("DELETE", URI);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URI));
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInErrorWithoutAFile() {
        // A 200 answer whose type is HTML counts as a failed download, like the 404 below.
        server.answer(SampleServer.REMOTE_TRACK, 200, "text/html",
                "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        service.selectCache(CACHE_FILE);
        startService("DOWNLOAD", URI);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(URI).status);
        server.answer(SampleServer.REMOTE_TRACK, 404, "text/plain", new byte[0]);
        startService("DOWNLOAD", URI);

        // Each attempt broadcasts DOWNLOADING then ERROR, with no PROGRESS or DOWNLOADED in
        // between.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(URI).status);
        assertFalse(service.isCached(URI));
        // The entry still reports a path, but nothing was written there.
        assertFalse(new File(service.getFilePath(URI)).exists());
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.selectCache("old.dat");
        host.run();
        // The download is queued while old.dat is selected and only runs after the switch, in the
        // following host.run.
        service.download(URI);
        service.selectCache(CACHE_FILE);
        host.run();

        AudioCacheMap old = AudioCacheMap.readFrom(host.app.getFileStreamPath("old.dat"));
        assertTrue(old.isCached(URI));
        assertTrue(new File(old.getFilePath(URI)).exists());
        // The finished entry lands in old.dat, read straight from disk, and not in the map now
        // selected.
        assertFalse(service.hasEntry(URI));
    }

    @Test
    public void mergeAndDeleteCacheMergesAnOldFileAndDeletesIt() throws Exception {
        // An old cache file written by hand; its entry points at a path that does not have to
        // exist.
        File oldFile = host.app.getFileStreamPath("Audio600961_cache.dat");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath(URI, "/somewhere/remote.mp3");
        old.setCached(URI, true);
        old.writeTo(oldFile);
        service.selectCache(CACHE_FILE);
        // The merge is queued as work; host.run carries it out.
        service.mergeAndDeleteCache("Audio600961_cache.dat");
        host.run();

        assertTrue(service.isCached(URI));
        assertEquals("/somewhere/remote.mp3", service.getFilePath(URI));
        assertFalse(oldFile.exists());
        // Once merged, the old file is not looked for again.
        service.mergeAndDeleteCache("Audio600961_cache.dat");
        // No intent was started, so the second call reads nothing from disk.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // The screens

    private <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start and resume; host.run then lets its
        // bindings and loads finish before the test uses it.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        host.run();
        return controller.get();
    }

    /**
     * Opens the context menu of a track's row as a long press does, and returns its dialog.
     */
    private AlertDialog contextMenu(Activity screen, String title) {
        // Without a measure and layout pass the RecyclerView has no child rows and the loop below
        // would find nothing.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int row = 0; row < list.getChildCount(); row++) {
            View view = list.getChildAt(row);
            // Rows are matched by their title text, not by position.
            if (((TextView) view.findViewById(R.id.row_title)).getText().toString().equals(title)) {
                // showContextMenu returns true only when a menu was shown; the dialog it opened is
                // the latest one.
                assertTrue(view.showContextMenu());
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        // Each entry is told apart by its group id, which stays the same whatever the entry's
        // place in the list.
        for (int index = 0; index < items.getCount(); index++) groups.add(((MenuItem) items.getItem(index)).getGroupId());
        return groups;
    }

    /**
     * With both services bound, a remote track offers the cache entries; a live stream can't be
     * downloaded.
     */
    private void assertOffersTheCacheEntries(Activity screen) {
        List<Integer> groups = groups(contextMenu(screen, "Sample Download"));
        // Among them are 12 (download), 11 (download and play), 13 (cancel) and 19 (delete), as
        // the tests below use them.
        assertTrue(groups.toString(), groups.containsAll(List.of(11, 12, 13, 14, 15, 18, 19)));
        groups = groups(contextMenu(screen, "Sample Live Stream"));
        // A live stream offers neither the download entry nor the download-and-play one.
        assertFalse(groups.toString(), groups.contains(11) || groups.contains(12));
    }

    private AudioService assertPlaysFromTheCache() {
        AudioService player = host.service(AudioService.class);
        assertEquals("Sample Download", player.getCurrentItem().title);
        // Not streaming means the service plays the local file.
        assertFalse(player.isStreaming());
        return player;
    }

    private void choose(Activity screen, String title, int group) {
        AlertDialog menu = contextMenu(screen, title);
        // Clicks the entry at the position its group id holds in the dialog's list.
        shadowOf(menu).clickOnItem(groups(menu).indexOf(group));
    }

    @Test
    public void audio600961MenuDownloadsPlaysFromTheCacheAtOnceAndDeletes() {
        Audio600961 screen = start(Audio600961.class);
        assertOffersTheCacheEntries(screen);

        // Group 12 downloads the track into the cache.
        choose(screen, "Sample Download", 12);
        host.run();
        String path = service.getFilePath(URI);
        assertTrue(service.isCached(URI));
        assertTrue(new File(path).exists());

        // Already cached: nothing is fetched, the track plays from its file and the service
        // leaves the foreground.
        choose(screen, "Sample Download", 11);
        host.run();
        // Only the first download reached the server; playing the cached track fetched nothing.
        assertEquals(1, server.requestCount(SampleServer.REMOTE_TRACK));
        assertPlaysFromTheCache();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Group 19 deletes the cached file and the entry.
        choose(screen, "Sample Download", 19);
        host.run();
        assertFalse(service.isCached(URI));
        assertFalse(new File(path).exists());
    }

    @Test
    public void audio600967DownloadAndPlayPlaysTheTrackFromTheCacheOnceDownloaded() {
        Audio600967 screen = start(Audio600967.class);
        assertOffersTheCacheEntries(screen);

        // One choice both downloads and, once the file is there, plays it.
        choose(screen, "Sample Download", 11);
        host.run();
        assertTrue(service.isCached(URI));
        assertEquals(AudioService.PlaybackState.Playing, assertPlaysFromTheCache().getState());
    }

    @Test
    public void audio600967CancelDownloadStopsARunningDownload() throws Exception {
        Audio600967 screen = start(Audio600967.class);
        // The instance host.start hands started intents to, so its listener and looper can be
        // reached here.
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread download;
        // A request left unfinished holds the sample server, so the download waits for its answer.
        try (Socket holder = new Socket("localhost", 18089)) {
            OutputStream out = holder.getOutputStream();
            // Only the request line is sent, without the blank line that ends the headers, so the
            // server keeps waiting on this socket.
            out.write("GET /7.html HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(100); // the server takes it up before the download's request
            choose(screen, "Sample Download", 12);
            // The download's start intent is taken by hand instead of through host.run, which
            // would block this thread.
            Intent start = shadowOf(host.app).getNextStartedService();
            // The download runs on its own thread because it waits for the held server.
            download = new Thread(() -> host.start(start));
            download.start();
            // Polls for up to about ten seconds (1000 rounds of 10 ms), idling the main looper so
            // posted status changes reach the cache service.
            for (int wait = 0; downloader.listener == null
                    || service.getCacheItem(URI).status != CacheItem.Status.DOWNLOADING; wait++) {
                assertTrue(wait < 1000);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Group 13 cancels the running download.
            choose(screen, "Sample Download", 13);
            // Android hands a start intent to an IntentService's onStartCommand, which cancels
            // at once and queues the intent for the worker.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        }
        // Closing the socket at the end of the try frees the server, so the download thread gets
        // its answer and finishes; the join waits up to ten seconds.
        download.join(10000);
        // Runs the intent that onStartCommand queued on the downloader's own looper.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(URI).status);
        assertFalse(new File(service.getFilePath(URI)).exists());
        assertFalse(new File(service.getTempPath(URI)).exists());
        // The expected record is one DOWNLOADING and two CANCELLED broadcasts, with no PROGRESS,
        // DOWNLOADED or ERROR.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());
    }

    @Test
    public void eachScreensCacheSyncMarksADownloadedEntryWhoseFileIsThereCached() throws Exception {
        // A downloaded entry whose file really exists, registered under CACHE_FILE, so a screen
        // that selects that file finds this map in memory.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String path = cache.generatePath(URI);
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        cache.setFilePath(URI, path);
        cache.setStatus(URI, CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerCache(CACHE_FILE, cache);
        for (Class<? extends Activity> screen : List.of(Audio600961.class, Audio600967.class)) {
            service.setRetained(URI, false); // left cached by the first screen
            // Starting the screen runs its cache sync, which must mark the entry cached again.
            start(screen);
            assertTrue(screen.getSimpleName(), service.isCached(URI));
        }
    }
}
