/*
 * Exercises Playlist on its own, without the managers or screens: how next and previous move under
 * each repeat mode and under shuffle, how lists compare by id, order and current track, and how a
 * PlaylistLoader ends when the file is unreadable or the loader is cancelled. The package-level
 * playlist helper builds every list used here and in PlaylistManagersTest.
 */
package com.alneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist's rules for moving through its tracks, comparing lists, and loading saved files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track i gets file ".../audio/i.mp3", title "Track i", an empty description and type
     * "remote". Two calls with the same id and size build lists with identical tracks.
     */
    static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int index = 0; index < size; index++) {
            files[index] = "http://localhost:18089/audio/" + index + ".mp3";
            titles[index] = "Track " + index;
            descriptions[index] = "";
            types[index] = "remote";
        }
        return new Playlist.PlaylistExpander(id, null).addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist list = playlist("list", 3);
        // Trace on 3 tracks at index 2: with no repeat, an end-of-track next fails and stays at 2.
        // ONE_TRACK repeats 2. A manual next wraps to 0. previous from 0 goes to 2. ALL_TRACKS
        // wraps 2 to 0.
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, list.currentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, list.currentIndex());
    }

    /**
     * The screens set the play order of a list they get from their manager without shuffling it.
     */
    @Test
    public void aShuffledListPlaysEveryOtherTrackOnceInARandomOrderFromTheCurrentOne() {
        Playlist list = playlist("list", 20);
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        list.setCurrentIndex(5);
        List<Integer> played = new ArrayList<>();
        // From index 5 of 20, 19 steps must visit the other 19 indices once each without returning
        // to 5. The 20th step fails.
        for (int step = 0; step < 19; step++) {
            assertTrue(list.next(Playlist.AdvanceReason.END_OF_TRACK));
            played.add(list.currentIndex());
        }
        assertFalse(list.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(19, new HashSet<>(played).size());
        assertFalse(played.contains(5));
        // The shuffled order must differ from the plain sequence that wraps from 6 round to 4.
        assertNotEquals(List.of(6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4), played);
        list.previous();
        // After the 19th step, at played.get(18), previous goes back to played.get(17).
        assertEquals((int) played.get(17), list.currentIndex());
    }

    @Test
    public void listsMatchByIdAndAreTheSameWithTheSameTracksOrderAndCurrentTrack() {
        Playlist list = playlist("list", 3);
        Playlist copy = playlist("list", 3);
        // sameAs also compares the current track, hasSameOrder ignores it, and matches compares
        // only the id, so a 4-track list with the same id still matches.
        assertTrue(list.sameAs(copy));
        copy.setCurrentIndex(1);
        assertTrue(list.hasSameOrder(copy));
        assertFalse(list.sameAs(copy));
        Playlist longer = playlist("list", 4);
        assertTrue(list.matches(longer));
        assertFalse(list.hasSameOrder(longer));
        assertFalse(list.matches(playlist("other", 3)));
        copy.playOrder = Playlist.PlayOrder.SHUFFLE;
        copy.shuffle();
        assertFalse(list.hasSameOrder(copy));
    }

    @Test
    public void aLoaderLoadsNothingFromAnUnreadableFileOrOnceCancelled() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"))) {
            // The JSON stops after an opening brace, so it cannot be parsed and the loader reports
            // failure.
            out.write("{\"timestamp\": 1, \"playlist\": {".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(app));

        new Playlist.PlaylistLoader(playlist("list", 2)).save(app, "list.json");
        loader = new Playlist.PlaylistLoader();
        // The mode is set to CANCELLED before load, so even a readable file yields no playlist.
        loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        loader.load(app, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }
}
