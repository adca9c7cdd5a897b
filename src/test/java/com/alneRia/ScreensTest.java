/*
 * Launches each of the four screens under Robolectric while the sample server runs, draws it to a
 * picture and asserts its title and the titles of its list rows. setUp gives every test a new
 * server and AppHost, and tearDown stops the server so the next test can bind the same port. start
 * sets up the activity, calls host.run, then measures, lays out and draws the window before saving
 * it as a PNG. rowTitles reads the titles from the rows that layout created.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each screen as the launcher does and checks that it shows its title and its tracks. A
 * picture of each screen is saved in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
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

    private <T extends Activity> T start(Class<T> screen) throws IOException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        View window = activity.getWindow().getDecorView();
        // 720 x 1280 px is the configured 360 x 640 dp screen at xhdpi's factor of 2.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Layout after measuring is what makes the RecyclerView create its row children, which
        // rowTitles reads afterwards.
        window.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File folder = new File("target/screens");
        // The result is ignored because the folder may already exist from an earlier test.
        folder.mkdirs();
        // Named after the screen class, so each run overwrites that screen's previous picture.
        try (OutputStream out = new FileOutputStream(new File(folder, screen.getSimpleName() + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
        }
        // Every adapter item must have a laid-out row, so a list taller than the screen fails here
        // instead of returning a partial list.
        assertEquals(list.getAdapter().getItemCount(), titles.size());
        return titles;
    }

    @Test
    public void audio600961ShowsItsTracksWithTheFeedsEpisodesAndItsControls() throws IOException {
        Audio600961 screen = start(Audio600961.class);
        assertEquals("Audio Showcase", screen.getTitle().toString());
        // "Episode One" comes from the feed that SampleServer serves by default; the other three
        // titles come from the screen itself.
        assertEquals(List.of("Sample Tone", "Episode One", "Sample Live Stream", "Sample Download"), rowTitles(screen));
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void audio600967ShowsItsTracksAndItsControls() throws IOException {
        Audio600967 screen = start(Audio600967.class);
        assertEquals("Sound Board", screen.getTitle().toString());
        assertEquals(List.of("Sample Tone", "Sample Live Stream", "Sample Download"), rowTitles(screen));
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void audio599618ShowsItsTracksWithTheFeedsEpisodes() throws IOException {
        Audio599618 screen = start(Audio599618.class);
        assertEquals("Tones and Talks", screen.getTitle().toString());
        assertEquals(List.of("Sample Tone", "Episode One", "Sample Live Stream"), rowTitles(screen));
    }

    @Test
    public void audio600957ShowsItsTracksWithTheFeedsEpisodes() throws IOException {
        Audio600957 screen = start(Audio600957.class);
        assertEquals("Podcast Corner", screen.getTitle().toString());
        assertEquals(List.of("Sample Tone", "Episode One", "Sample Download"), rowTitles(screen));
    }
}
