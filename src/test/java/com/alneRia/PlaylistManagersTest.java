/*
 * Runs each of the four playlist managers as the screens start them and checks what they
 * broadcast, their status and the list they hold. setUp registers one local receiver for five
 * broadcast names under each of the four screens' prefixes, and the receiver reduces every
 * broadcast to a short string in heard. send clears heard, starts the service through the
 * application, calls host.run and returns a copy, so each assertion sees only that request's
 * broadcasts. The screen tests build activities with Robolectric, answer the feed from the sample
 * server, call host.run after each step and read the titles from the recycler's adapter.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The four playlist managers run as the app starts them, with the sample feed served locally, and
 * the screens that ask them for their lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key is this prefix plus a name, such as EXTRA + "STATUS", for both the requests
     * sent and the broadcasts read.
     */
    private static final String EXTRA = "com.alneRia.PlaylistManager.extra.";
    /**
     * The loops over managers follow this order.
     */
    private static final List<Class<? extends Service>> MANAGERS = List.of(Audio599618_PlaylistManager.class,
            Audio600957_PlaylistManager.class, Audio600961_PlaylistManager.class, Audio600967_PlaylistManager.class);
    /**
     * Titles of the Audio599618 list once the feed's episode is expanded into it; the screen test
     * reuses them as that screen's expected rows.
     */
    private static final List<String> TRACKS_599618 = List.of("Sample Tone", "Episode One", "Sample Live Stream");

    private SampleServer server;
    private AppHost host;
    /**
     * Each broadcast heard from any manager, as "NAME STATUS" (the status only when it has one).
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern strips everything up to the last dot, so
            // "com.alneRia.Audio600957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status
            // NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND". Which manager sent it is
            // dropped.
            heard.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SampleServer();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcasts carrying that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // 4 screens times 5 names gives 20 actions, each
        // "com.alneRia.<screen>.PlaylistManager.broadcast.<name>".
        for (String screen : new String[]{"Audio599618", "Audio600957", "Audio600961", "Audio600967"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.alneRia." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // The receiver is registered on host.app, the same context the requests are started on and
        // the teardown unregisters from.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
        server.stop();
    }

    private Intent request(Class<? extends Service> manager, String action, String filename) {
        // The screen name comes from the class, e.g. "Audio600961_PlaylistManager" gives
        // "Audio600961" and the action "com.alneRia.Audio600961.PlaylistManager.action.LOAD". The
        // explicit class sends the intent to that service. A maximum age of one day is what makes
        // a file saved two days earlier load as STALE.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        return new Intent("com.alneRia." + screen + ".PlaylistManager.action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Starts the request as the screens do and returns what the manager broadcast.
     */
    private List<String> send(Intent request) {
        // Cleared first, so broadcasts left from an earlier request are not counted.
        heard.clear();
        host.app.startService(request);
        host.run();
        // A copy is returned because heard is cleared again by the next send.
        return new ArrayList<>(heard);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < playlist.size(); index++) titles.add(playlist.getItem(index).title);
        return titles;
    }

    private static List<String> shownTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            // The adapter is cast to PlaylistAdapter and each row's item to AudioItem to read its
            // title.
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row)).title);
        }
        return titles;
    }

    @Test
    public void expandPutsTheFeedsEpisodesInTheListSavesItAndLoadsTheSameTracksBack() {
        // An empty list under this key is made current before expanding; the loaded list later
        // reports the same key as its folder.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(host.app);
        empty.key = "Audio599618/playlist_1";
        Audio599618_PlaylistManager.setCurrentPlaylist(empty.build());
        // The four resource arrays give the fixed tracks. SAVE_AFTER_EXPANDING is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED in the broadcasts.
        Intent expand = request(Audio599618_PlaylistManager.class, "EXPAND", "Audio599618_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio599618_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio599618_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio599618_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio599618_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        Playlist expanded = Audio599618_PlaylistManager.getCurrentPlaylist();
        assertEquals(TRACKS_599618, titles(expanded));
        // Row 1 is the feed's episode, with its file resolved against the sample server's podcast
        // path and its description taken from the feed.
        assertEquals("http://localhost:18089/podcast/episode1.mp3", expanded.getItem(1).uri);
        assertEquals("About Episode One", expanded.getItem(1).description);
        assertEquals(PlaylistStatus.SAVED, Audio599618_PlaylistManager.readStatus(host.app));

        // The current list is cleared, so the list checked after LOAD comes from the saved file.
        Audio599618_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(request(Audio599618_PlaylistManager.class, "LOAD", "Audio599618_playlist.json")));
        Playlist loaded = Audio599618_PlaylistManager.getCurrentPlaylist();
        // The loaded list must have the same id and the same order as the expanded one. After a
        // load the status reads FRESH, where after the save it read SAVED.
        assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Audio599618/playlist_1", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio599618_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadWithoutAUsableFileSaysWhy() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(request(Audio600957_PlaylistManager.class, "LOAD", "missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio600957_PlaylistManager.readStatus(host.app));

        // Saved, then the file's timestamp is moved back two days. With the request's one-day
        // maximum age the next LOAD answers STALE.
        Audio600961_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio600961/playlist_2", 2));
        assertEquals(List.of("PLAYLIST_SAVED"), send(request(Audio600961_PlaylistManager.class, "SAVE", "old.json")));
        File file = new File(host.app.getFilesDir(), "old.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        saved.put("timestamp", saved.getLong("timestamp") - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(request(Audio600961_PlaylistManager.class, "LOAD", "old.json")));
        assertEquals(PlaylistStatus.STALE, Audio600961_PlaylistManager.readStatus(host.app));

        // An empty filename yields an ERROR broadcast, not PLAYLIST_NOT_LOADED, and its status is
        // read through getStatus.
        assertEquals(List.of("ERROR ERROR_LOADING"), send(request(Audio600967_PlaylistManager.class, "LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio600967_PlaylistManager.getStatus(host.app));

        // A file that holds no playlist.
        Files.write(new File(host.app.getFilesDir(), "broken.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // A readable file without a playlist gives the same answer from every manager.
        for (Class<? extends Service> manager : MANAGERS) {
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request(manager, "LOAD", "broken.json")));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio600957_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelKeepsALoadedPlaylistOutAndEndsAnExpandAsCancelled() {
        Audio600967_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio600967/playlist_3", 2));
        send(request(Audio600967_PlaylistManager.class, "SAVE", "Audio600967_playlist.json"));
        Audio600967_PlaylistManager manager = host.service(Audio600967_PlaylistManager.class);
        // CANCEL goes straight to the service's onStartCommand with start id 2, without send, so
        // it produces no heard entries of its own. The LOAD after it ends as CANCELLED_LOADING and
        // leaves the current list null.
        manager.onStartCommand(request(Audio600967_PlaylistManager.class, "CANCEL", null), 0, 2);
        Audio600967_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send(request(Audio600967_PlaylistManager.class, "LOAD", "Audio600967_playlist.json")));
        assertNull(Audio600967_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio600967_PlaylistManager.getStatus(host.app));

        Audio599618_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio599618/playlist_1", 2));
        // Audio600957's manager takes its list through setPlaylist; the other three use
        // setCurrentPlaylist.
        Audio600957_PlaylistManager.setPlaylist(PlaylistTest.playlist("Audio600957/playlist_1", 2));
        Audio600961_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio600961/playlist_2", 2));
        Audio600967_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio600967/playlist_3", 2));
        for (Class<? extends Service> type : MANAGERS) {
            // Each manager is cancelled with start id 3 before its EXPAND. The type's simple name
            // labels any failing assertion.
            host.service(type).onStartCommand(request(type, "CANCEL", null), 0, 3);
            assertEquals(type.getSimpleName(), List.of("ERROR CANCELLED_EXPANDING"), send(request(type, "EXPAND", "")));
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio600967_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void eachScreenWithAFeedShowsItsSavedTracksOnItsNextStart() {
        // Expected rows for each screen, in the order of screens below. Audio600967 is left out;
        // its own test covers it.
        List<List<String>> tracks = List.of(TRACKS_599618, List.of("Sample Tone", "Episode One", "Sample Download"),
                List.of("Sample Tone", "Episode One", "Sample Live Stream", "Sample Download"));
        List<Class<? extends Activity>> screens = List.of(Audio599618.class, Audio600957.class, Audio600961.class);
        for (int index = 0; index < screens.size(); index++) {
            // The first start sees a feed with one episode. Stopping and destroying the screen,
            // then running the host, lets the list be saved before the next start.
            server.answer(SampleServer.FEED, 200, "application/rss+xml", SampleServer.feed("Episode One", "episode1.mp3"));
            ActivityController<? extends Activity> first = Robolectric.buildActivity(screens.get(index)).setup();
            host.run();
            first.pause().stop().destroy();
            host.run();
            // The next start reads the saved file: a new episode in the feed does not show yet.
            server.answer(SampleServer.FEED, 200, "application/rss+xml",
                    SampleServer.feed("Episode One", "episode1.mp3", "Episode Two", "episode2.mp3"));
            ActivityController<? extends Activity> next = Robolectric.buildActivity(screens.get(index)).setup();
            host.run();
            // The next screen shows the saved titles, without the Episode Two now in the feed.
            assertEquals(tracks.get(index), shownTitles(next.get()));
            next.pause().stop().destroy();
        }
    }

    private static MenuItem refreshItem(Activity screen) {
        // The refresh item is looked up in the appcompat toolbar's menu. It is null for a screen
        // whose menu has no refresh entry.
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void audio600961RefreshBringsInANewEpisodeWithItsSpinnerShownWhileExpandingAndReloadsItOnRestart() {
        ActivityController<Audio600961> controller = Robolectric.buildActivity(Audio600961.class).setup();
        Audio600961 screen = controller.get();
        host.run();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        server.answer(SampleServer.FEED, 200, "application/rss+xml",
                SampleServer.feed("Episode One", "episode1.mp3", "Episode Two", "episode2.mp3"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = refreshItem(screen);
        // Before host.run the refresh item is expanded into a visible ProgressBar. After the run
        // it collapses again.
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView() instanceof ProgressBar && refresh.getActionView().isShown());
        host.run();
        // Episode Two is placed right after Episode One, ahead of the fixed tracks.
        List<String> refreshed = List.of("Sample Tone", "Episode One", "Episode Two", "Sample Live Stream", "Sample Download");
        assertEquals(refreshed, shownTitles(screen));
        assertFalse(refreshItem(screen).isActionViewExpanded());

        // Stopping saves the list; on restart the saved status has the screen load it again.
        controller.pause().stop();
        host.run();
        // Cleared after the stop, so heard.get(0) is the first broadcast caused by the restart.
        heard.clear();
        controller.restart().resume();
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(refreshed, shownTitles(screen));
        controller.pause().stop().destroy();
    }

    @Test
    public void audio600967BuildsItsListWithoutItsManager() {
        ActivityController<Audio600967> controller = Robolectric.buildActivity(Audio600967.class).setup();
        host.run();
        // This screen lists only its fixed tracks, and it has no refresh item.
        assertEquals(List.of("Sample Tone", "Sample Live Stream", "Sample Download"), shownTitles(controller.get()));
        assertNull(refreshItem(controller.get()));
        controller.pause().stop().destroy();
        host.run();
        // No broadcast is heard even after stopping, and the manager's status stays UNKNOWN.
        assertTrue(heard.isEmpty());
        assertEquals(PlaylistStatus.UNKNOWN, Audio600967_PlaylistManager.getStatus(host.app));
    }
}
