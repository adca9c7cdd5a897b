/*
 * Tests the full screens' player controls against the real AudioService, with ShadowMediaPlayer
 * playing and, as AppHost sets it up, reporting a duration of 60000 ms, which is why the total
 * time reads "1:00". Each helper acts on a screen, then calls host.run so started intents and
 * posted work settle before anything is checked. The create listener keeps the newest shadow
 * player, so tests can fire its completion callback as a finished track would. The blinking of the
 * current time is sampled by moving the main looper's clock forward in half-second steps. tearDown
 * destroys every screen a test opened and stops the server.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The full screens' player controls driving the real AudioService, with ShadowMediaPlayer playing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Visible, hidden, visible at 0, 500 and 1000 ms: the current time blinks.
     */
    private static final List<Boolean> BLINKING = List.of(true, false, true);
    /**
     * Visible at all three samples: the current time stays.
     */
    private static final List<Boolean> STEADY = List.of(true, true, true);

    private SampleServer server;
    private AppHost host;
    private AudioService service;
    private ShadowMediaPlayer player;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new SampleServer();
        service = host.service(AudioService.class);
        // Each new MediaPlayer replaces player, so it refers to the latest one the service made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: a screen left running would still get this
        // process's broadcasts in the next test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.stop();
    }

    /**
     * Opens a screen with the given start intent, keeps its controller for tearDown and lets
     * bindings and loads finish.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        host.run();
        return controller;
    }

    private <T extends Activity> T open(Class<T> screen) {
        // A null intent leaves Robolectric to build the screen's default one.
        return open(screen, null).get();
    }

    private void tap(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass no view holder exists and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Picks an options-menu item by id, then settles the work it started.
     */
    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Whether the current time shows now, after half a second and after a second.
     */
    private static List<Boolean> blink(Activity screen) {
        List<Boolean> visible = new ArrayList<>();
        for (int tick = 0; tick < 3; tick++) {
            // The first sample is taken at once; later ones first move the clock 500 ms and run
            // whatever came due.
            if (tick > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            visible.add(shown(screen, R.id.time_current));
        }
        return visible;
    }

    private void assertPlaying(Activity screen, int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().currentIndex());
        assertEquals(title, text(screen, R.id.track_title));
        // 60000 ms from the shadow player's media info, formatted as one minute.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
    }

    private void assertStopped(Activity screen) {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The title shown once no track is loaded.
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    }

    @Test
    public void audio600961PlaysATappedTrackBlinkingWhilePlayingOrStoppedAndNotWhilePaused() {
        Audio600961 screen = open(Audio600961.class);
        tap(screen, 0);
        assertPlaying(screen, 0, "Sample Tone");
        // Audio600961 blinks while playing, and below while stopped, but not while paused.
        assertEquals(BLINKING, blink(screen));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertEquals(STEADY, blink(screen));

        menu(screen, R.id.stop);
        assertStopped(screen);
        assertEquals(BLINKING, blink(screen));

        // A closed screen blinks no more.
        screens.remove(0).pause().stop().destroy();
        // The screen is destroyed, so nothing is posted that would hide its time again.
        assertEquals(STEADY, blink(screen));
    }

    @Test
    public void audio600967PlaysATappedTrackBlinkingOnlyWhilePaused() {
        Audio600967 screen = open(Audio600967.class);
        tap(screen, 2);
        assertPlaying(screen, 2, "Sample Download");
        // Audio600967 blinks the other way round: only while paused.
        assertEquals(STEADY, blink(screen));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertEquals(BLINKING, blink(screen));

        menu(screen, R.id.stop);
        assertStopped(screen);
        assertEquals(STEADY, blink(screen));
    }

    @Test
    public void aScreenStoppedBeforeTheServiceConnectsUnbindsIt() {
        for (Class<? extends Activity> type : List.of(Audio600961.class, Audio600967.class)) {
            // Connections already there before this screen starts, so the difference below holds
            // only the ones its onStart made.
            List<ServiceConnection> bound = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).create().start();
            List<ServiceConnection> added = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
            added.removeAll(bound);
            // Stopped and destroyed with no host.run in between, so no connection was delivered
            // first.
            screen.stop().destroy();
            // onStart binds the player first.
            assertTrue(type.getSimpleName(), shadowOf(host.app).getUnboundServiceConnections().contains(added.get(0)));
        }
    }

    private List<Integer> walkNext(Activity screen, int steps) {
        List<Integer> visited = new ArrayList<>();
        for (int step = 0; step < steps; step++) {
            // Each next must leave the service playing; the index it reaches is recorded.
            click(screen, R.id.next);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            visited.add(service.getPlaylist().currentIndex());
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowTheListOrTheShuffledOrder() {
        Audio600967 screen = open(Audio600967.class);
        tap(screen, 0);
        // From index 0 the walk passes 1 and 2 and wraps round to 0.
        assertEquals(List.of(1, 2, 0), walkNext(screen, 3));
        // Previous from the start of the list goes back to the last track.
        click(screen, R.id.prev);
        assertPlaying(screen, 2, "Sample Download");

        // A shuffled order may happen to be the list's order; a new one is drawn until it differs.
        click(screen, R.id.indicator_shuffle);
        List<Integer> shuffled = walkNext(screen, 3);
        // Each redraw turns shuffle off and on, then walks again; after 40 draws the assertion
        // below fails.
        for (int draw = 0; shuffled.equals(List.of(0, 1, 2)) && draw < 40; draw++) {
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
            shuffled = walkNext(screen, 3);
        }
        assertNotEquals(List.of(0, 1, 2), shuffled);
        // Three nexts from track 2 come back to it: the shuffled order covers each of the three
        // tracks once.
        assertEquals(Integer.valueOf(2), shuffled.get(2));
        assertEquals(Set.of(0, 1, 2), new HashSet<>(shuffled));
        click(screen, R.id.prev);
        // Previous after the walk goes back to the second track visited, following the shuffled
        // order rather than the list.
        assertEquals((int) shuffled.get(1), service.getPlaylist().currentIndex());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
        Audio600967 screen = open(Audio600967.class);
        tap(screen, 1);
        // Fired as if the track had ended; with no repeat, 1 moves on to 2 and the end of the list
        // stops.
        player.invokeCompletionListener();
        host.run();
        assertPlaying(screen, 2, "Sample Download");
        player.invokeCompletionListener();
        host.run();
        assertStopped(screen);

        // One click repeats the current track, so track 2 plays again when it ends.
        click(screen, R.id.indicator_repeat);
        tap(screen, 2);
        player.invokeCompletionListener();
        host.run();
        assertPlaying(screen, 2, "Sample Download");

        // A second click repeats the whole list, so the last track wraps round to 0.
        click(screen, R.id.indicator_repeat);
        player.invokeCompletionListener();
        host.run();
        assertPlaying(screen, 0, "Sample Tone");
    }

    @Test
    public void aSeekMovesThePosition() {
        Audio600967 screen = open(Audio600967.class);
        tap(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user change to 30000 on the seek bar seeks the service and shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChoicesShowThemselvesAndSurviveRecreation() {
        ActivityController<Audio600967> controller = open(Audio600967.class, null);
        Audio600967 screen = controller.get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The previous button's filter is the active colour; shuffle starts with a different,
        // inactive one.
        Object active = ((ImageView) screen.findViewById(R.id.prev)).getColorFilter();
        Object inactive = shuffle.getColorFilter();
        assertNotEquals(active, inactive);

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

        menu(screen, R.id.shuffle_mode_off);
        assertEquals(inactive, shuffle.getColorFilter());
        // Repeat is left on all tracks and shuffle off, to be seen again after recreation.
        menu(screen, R.id.repeat_mode_all);

        // A new screen instance; host.run rebinds it to the same service before it is checked.
        screen = controller.recreate().get();
        host.run();
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(active, repeat.getColorFilter());
        // The repeat-all icon, not the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    private Intent autoPlay(Class<?> screen, int track) {
        // The start extra naming the track index a screen plays once it is ready.
        return new Intent(host.app, screen).putExtra("AutoPlayTrack", track);
    }

    @Test
    public void audio600967StartedWithAnAutoPlayTrackPlaysItOnceBound() {
        Audio600967 screen = open(Audio600967.class, autoPlay(Audio600967.class, 2)).get();
        assertPlaying(screen, 2, "Sample Download");
    }

    /**
     * Audio600961's list arrives from its manager after the service is bound; the track then
     * starts only while the service is active (its refreshAdapter rule).
     */
    @Test
    public void audio600961StartedWithAnAutoPlayTrackPlaysItWhileTheServiceIsActive() {
        // Audio600967 plays first so the service is already active when Audio600961 opens.
        tap(open(Audio600967.class), 0);
        Audio600961 screen = open(Audio600961.class, autoPlay(Audio600961.class, 3)).get();
        assertEquals("Audio600961/playlist_2", service.getPlaylist().id);
        assertPlaying(screen, 3, "Sample Download");
    }

    @Test
    public void aPlayIntentForAPlaylistTheServiceDoesNotHoldLoadsItAndPlays() throws InterruptedException {
        open(Audio600961.class);
        tap(open(Audio600967.class), 0);
        // The play intent names a playlist the service does not hold and carries a pending intent
        // that makes the manager load it.
        Intent load = Audio600961_PlaylistManager.createLoadIntent(host.app, "Audio600961_playlist.json");
        Intent play = new Intent("com.alneRia.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.alneRia.extra.TRACK_INDEX", 3)
                .putExtra("com.alneRia.extra.PLAYLIST_ID", "Audio600961/playlist_2")
                .putExtra("com.alneRia.extra.TITLE", "Sample Download")
                .putExtra("com.alneRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        Audio600961_PlaylistManager manager = host.service(Audio600961_PlaylistManager.class);
        host.start(play);
        // As on Android, the manager loads on its worker thread, whose Looper quits when the work is done
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals(manager.getClass().getName(), sent.getComponent().getClassName());
        // The manager's work runs on a thread with its own Looper; the join returns only after the
        // work has run and quit was called.
        HandlerThread worker = new HandlerThread("manager");
        worker.start();
        new Handler(worker.getLooper()).post(() -> {
            host.start(sent);
            worker.quit();
        });
        worker.join();
        // Delivers what the manager posted back, so the service holds the loaded list and plays
        // track 3.
        host.run();
        assertEquals("Audio600961/playlist_2", service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Sample Download", service.getTitle());
    }
}
