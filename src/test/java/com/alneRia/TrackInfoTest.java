/*
 * Checks the track-info dialog on each screen against the sample server and Robolectric's shadows.
 * A test starts a screen, sometimes after saving a playlist that the screen then loads, and opens
 * a row's info with ask. shown then reads the latest dialog's title and sections, and any hidden
 * section reads as null. The server's request count for the status page shows whether the page was
 * fetched once per ask, once per screen, or never. Each test gets a new server and host, and the
 * server is stopped afterwards.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row's track info on each screen: a live stream's status from its server's page, an asset's
 * tags, and the title alone or a toast where there is nothing to read.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class TrackInfoTest {
    /**
     * Each screen with a live stream, and its row.
     */
    private static final Object[][] LIVE_ROWS = {{Audio600961.class, 2}, {Audio600967.class, 1}, {Audio599618.class, 2}};
    /**
     * What shown returns for a playlist built by saved: the title "Saved" and the description "A
     * saved track", with artist, album, year and status all hidden.
     */
    private static final List<String> SAVED_TITLE_ALONE = Arrays.asList("Saved", null, null, null, null, "A saved track");
    private SampleServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SampleServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Activity> T start(Object screen) {
        // The class arrives as an Object from LIVE_ROWS, hence the unchecked cast.
        T activity = Robolectric.buildActivity((Class<T>) screen).setup().get();
        host.run();
        return activity;
    }

    /**
     * A tap on the list screens; on the full screens a long press and "Track info" in the row's menu.
     */
    private void ask(Activity screen, Object row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is laid out here so that it has row children; without this, getChildAt would
        // have no row to press.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View rowView = list.getChildAt((Integer) row);
        // Only Audio599618 takes a plain tap; every other screen goes through the long-press menu.
        if (screen instanceof Audio599618) {
            rowView.performClick();
        } else {
            rowView.performLongClick();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The first menu entry must be "Track info", so a reordered menu fails here instead of
            // opening another action.
            assertEquals("Track info", menu.getAdapter().getItem(0).toString());
            shadowOf(menu).performItemClick(0);
        }
        host.run();
    }

    /**
     * The info dialog's title and its shown sections: artist, album, year, status, description.
     */
    private static List<String> shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // This order fixes the indexes of the result: 0 title, 1 artist, 2 album, 3 year, 4
        // status, 5 description.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    /**
     * The arrays are parallel and each holds one entry: file, title, description and type of a
     * single track under the given key.
     */
    private static Playlist saved(String key, String file, String type) {
        return new Playlist.PlaylistExpander(key, null).addTracks(new String[]{file}, new String[]{"Saved"},
                new String[]{"A saved track"}, new String[]{type}).build();
    }

    /**
     * Saves a screen's playlist as its playlist manager does, so that the screen loads it.
     */
    private void save(String screen, String folder, String file, String type) throws IOException {
        // For example, screen "Audio600957" and folder "/playlist_1" give the key
        // "Audio600957/playlist_1" and the file "Audio600957_playlist.json".
        new Playlist.PlaylistLoader(saved(screen + folder, file, type)).save(host.app, screen + "_playlist.json");
    }

    @Test
    public void liveStreamShowsItsSongAndTheStatusLinesOfItsServersPage() {
        for (Object[] screenAndRow : LIVE_ROWS) {
            ask(start(screenAndRow[0]), screenAndRow[1]);
            // The status page "12,1,40,100,9,128,Artist - Live Song" becomes 12 listeners with 9
            // unique, a peak of 40, a maximum of 100 and 128 kbps, and the song is appended to the
            // title.
            assertEquals(Arrays.asList("Sample Live Stream\n\nArtist - Live Song", null, null, null,
                    "The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                            + "Bitrate: 128 kbps", "The sample radio station"), shown());
        }
        // Three screens with one ask each give exactly three fetches.
        assertEquals(3, server.requestCount(SampleServer.STATUS_PAGE));
    }

    @Test
    public void failedStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws IOException {
        // Audio600957 lists no live stream of its own: it loads a saved playlist with one.
        save("Audio600957", "/playlist_1", "http://localhost:18089/live", "live");
        // All three screens are started before the status page's answer is changed.
        Activity[] screens = {start(Audio600961.class), start(Audio600967.class), start(Audio600957.class)};
        // The live stream's row on each screen; on Audio600957 it is row 0 of the saved one-track
        // playlist.
        int[] rows = {2, 1, 0};
        List<String> titleAlone = Arrays.asList("Sample Live Stream", null, null, null, null, "The sample radio station");
        // A server error for the first screen, then a page that is no status page.
        server.answer(SampleServer.STATUS_PAGE, 500, "text/html", new byte[0]);
        for (int index = 0; index < screens.length; index++) {
            // From the second screen on, the page loads but has no status line.
            if (index == 1) {
                server.answer(SampleServer.STATUS_PAGE, 200, "text/html", "<html>Welcome</html>".getBytes(StandardCharsets.UTF_8));
            }
            int asked = server.requestCount(SampleServer.STATUS_PAGE);
            // Audio600957's row comes from the saved playlist, so it shows that playlist's title
            // and description.
            List<String> expected = index < 2 ? titleAlone : SAVED_TITLE_ALONE;
            ask(screens[index], rows[index]);
            assertEquals(expected, shown());
            ask(screens[index], rows[index]);
            assertEquals(expected, shown());
            // Two asks but only one new fetch: after a failed result the page is not requested
            // again.
            assertEquals(asked + 1, server.requestCount(SampleServer.STATUS_PAGE));
        }
    }

    @Test
    public void assetShowsItsTagsOnEachScreen() throws IOException {
        // The real asset's bytes, read relative to the module directory.
        byte[] sample = Files.readAllBytes(Paths.get("src/main/assets/Audio600961/playlist_2/sample.mp3"));
        // The retriever stand-in knows a file descriptor's source by a name: name it by its bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The buffer is exactly the sample's size and is read from the descriptor's offset, so
            // only content that starts with the same bytes can match.
            ByteBuffer read = ByteBuffer.allocate(sample.length);
            try {
                new FileInputStream(fd).getChannel().read(read, offset);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // addMetadata below is keyed by "sample.mp3", so only descriptors whose bytes equal
            // the sample get its tags.
            return Arrays.equals(read.array(), sample) ? "sample.mp3" : "another file";
        });
        // The tags sample.mp3 has.
        ShadowMediaMetadataRetriever.addMetadata("sample.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alneria Ensemble");
        ShadowMediaMetadataRetriever.addMetadata("sample.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
        ShadowMediaMetadataRetriever.addMetadata("sample.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (Class<?> screen : Arrays.asList(Audio600961.class, Audio600967.class, Audio599618.class, Audio600957.class)) {
            ask(start(screen), 0);
            // The screen's name is the assertion message, so a failure tells which screen showed
            // the wrong tags.
            assertEquals(screen.getSimpleName(), Arrays.asList("Sample Tone", "Alneria Ensemble", "Sample Sounds", "2024",
                    null, "A short tone from the app's assets"), shown());
        }
    }

    @Test
    public void missingAssetShowsTheTitleAloneOnAudio600961AndTheToastElsewhere() throws IOException {
        // On Audio600961 a missing asset still opens the dialog, with the title alone and no
        // toast.
        save("Audio600961", "/playlist_2", "gone.mp3", "asset");
        ask(start(Audio600961.class), 0);
        assertEquals(SAVED_TITLE_ALONE, shown());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Audio600967 builds its playlist from its arrays; it takes the one the player holds.
        host.service(AudioService.class).setPlaylist(saved("Audio600967/playlist_3", "gone.mp3", "asset"));
        save("Audio599618", "/playlist_1", "gone.mp3", "asset");
        for (Activity screen : new Activity[]{start(Audio600967.class), start(Audio599618.class)}) {
            ask(screen, 0);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // Neither managed dialog 2, which is the one showDialog(2) brings back in the last
            // test, nor dialog 3 was created.
            assertNull(shadowOf(screen).getDialogById(2));
            assertNull(shadowOf(screen).getDialogById(3));
            // Cleared so the next screen's toast check does not see this screen's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        for (Object[] screenAndRow : LIVE_ROWS) {
            Activity screen = start(screenAndRow[0]);
            List<Runnable> background = new ArrayList<>();
            // Background work is collected here instead of run, so the progress dialog can be
            // cancelled before the task starts.
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            ask(screen, screenAndRow[1]);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            // The collected work runs only after the cancel, which is the order the test depends
            // on.
            background.forEach(Runnable::run);
            host.run();
            assertNull(shadowOf(screen).getDialogById(3));
            assertNull(shadowOf(screen).getDialogById(2));
            // Background tasks run at once again before the next screen is tried.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        // Zero fetches shows that no cancelled task reached the status page.
        assertEquals(0, server.requestCount(SampleServer.STATUS_PAGE));
    }

    @Test
    public void infoDialogAndItsScrollComeBackAfterTheScreenIsRecreated() {
        // Only the first two live rows, Audio600961 and Audio600967.
        for (Object[] screenAndRow : Arrays.copyOf(LIVE_ROWS, 2)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screenAndRow[0]).setup();
            host.run();
            ask(controller.get(), screenAndRow[1]);
            List<String> before = shown();
            View scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            // Scrolled 40 px so the test can check that the offset survives recreation.
            scroll.scrollTo(0, 40);
            assertEquals(40, scroll.getScrollY());
            // Replaces the activity with a new instance; controller.get() returns that new one
            // from here on.
            controller.recreate();
            host.run();
            // Android shows again the managed dialog that was showing; Robolectric keeps none.
            controller.get().showDialog(2);
            host.run();
            assertEquals(before, shown());
            assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
        }
    }
}
