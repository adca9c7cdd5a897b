/*
 * Holds an ordered list of audio tracks with their metadata, play order, repeat mode and current
 * index, and moves that index forward and back either in list order or through a shuffled
 * permutation. PlaylistExpander turns parallel resource string arrays into a Playlist, replacing
 * each podcast-feed row with that feed's episodes, fetched over HTTP and parsed as RSS.
 * PlaylistLoader writes a Playlist and a save timestamp to a JSON file in the app's files
 * directory, and reads it back through toJson and fromJson. Both helpers report progress through a
 * volatile LoaderMode that another thread can set to CANCELLED, and they check it between steps.
 */
package com.alneRia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its play order, repeat mode and current track. Built by a
 * PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {
    /**
     * SHUFFLE takes effect only while a shuffled order of matching length exists (see
     * playOrder()); otherwise navigation falls back to list order.
     */
    enum PlayOrder { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's next; END_OF_TRACK follows the repeat mode when a track has finished.
     */
    enum AdvanceReason { MANUAL, END_OF_TRACK }

    String id;
    String name;
    /**
     * Asset tracks live in assets/&lt;folder&gt;/; the folder is the playlist id.
     */
    String folder;
    String ownerName;
    String title, description, subtitle, extras, version, source, format, category, author;
    String creator, annotation, info, image;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order. currentIndex, the shuffled order and adapter rows all index into this
     * list, and only fromJson and PlaylistExpander.build fill it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order: order[position] is an index into items.
     */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex stores -1 for any out-of-range index, so
     * currentItem then returns null.
     */
    private int currentIndex = -1;

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * False for -1 even when currentIndex is also -1, so no adapter row is marked when nothing is
     * current.
     */
    boolean isSameTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The cache key of a row: its item's uri.
     */
    String indexOfFile(int index) {
        // Null for an out-of-range row, the same as getItem.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * A linear scan using isSameItem. The first match wins, so with duplicate tracks the lowest
     * index is returned; -1 when absent.
     */
    int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).isSameItem(item)) return index;
        }
        return -1;
    }

    /**
     * An exact, case-sensitive uri comparison. The first hit wins; -1 when absent.
     */
    int indexOf(String uri) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).uri.equals(uri)) return index;
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its tracks or state.
     */
    boolean matches(Playlist other) {
        // Two playlists with null ids never match, not even the same object; sameAs covers that
        // case with its identity check.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same tracks in the same play order.
     */
    boolean hasSameOrder(Playlist other) {
        // The lengths are compared first so the loop can index other.items safely. The effective
        // shuffle orders are compared last: two lists in list order both give null and so compare
        // equal.
        if (other == null || other.items.size() != items.size()) return false;
        for (int index = 0; index < items.size(); index++) {
            if (!items.get(index).isSameItem(other.items.get(index))) return false;
        }
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Identical: the same playlist, order and current track.
     */
    boolean sameAs(Playlist other) {
        return this == other || (matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    /**
     * Keeps the playing playlist's current index inside its list, which a reload or an expansion
     * may have shortened.
     */
    static void verify() {
        // Only the playlist AudioService reports as playing is checked; other instances keep their
        // index.
        Playlist playing = AudioService.playingPlaylist();
        if (playing != null && !playing.isValidIndex(playing.currentIndex)) {
            playing.currentIndex = -1;
        }
    }

    /**
     * A new random play order that starts with the current track.
     */
    void shuffle() {
        // Collects every index except the current one, shuffles them, then puts the current index
        // at position 0 so playback continues from it. Example: 4 items with current 2 give
        // something like [2, 0, 3, 1]; with current -1 all four indexes are shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            if (index != currentIndex) indexes.add(index);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) indexes.add(0, currentIndex);
        order = new int[indexes.size()];
        for (int position = 0; position < order.length; position++) {
            order[position] = indexes.get(position);
        }
    }

    private int[] playOrder() {
        // The shuffled order is used only while playOrder is SHUFFLE and its length still equals
        // the item count; otherwise null means list order, so an order left over from a different
        // item count falls back to sequential.
        return playOrder == PlayOrder.SHUFFLE && order != null && order.length == items.size() ? order : null;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        // Maps a play-order position to an item index; the two are identical when there is no
        // usable shuffle order.
        return playOrder != null ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        // The inverse of indexAt, found by a linear scan of the shuffle order; -1 when the index
        // is not in it.
        if (playOrder == null) return index;
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) return position;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end a manual next, or repeat all, wraps to the
     * first track; a finished track with repeat off stops there and returns false. Repeat one
     * keeps a finished track current. A list whose play order was set to shuffle without a
     * shuffled order (the screens set it on a loaded or expanded list) is shuffled first.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Rebuilds a missing or size-mismatched shuffle order before any position is computed.
        if (playOrder == PlayOrder.SHUFFLE && playOrder() == null) shuffle();
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, play starts at position 0. Example: list order, 3 items, current
        // 2: position 3 is past the end, so a MANUAL next wraps to 0, while END_OF_TRACK with
        // repeat OFF returns false and leaves current at 2.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    void previous() {
        if (items.isEmpty()) return;
        if (playOrder == PlayOrder.SHUFFLE && playOrder() == null) shuffle();
        // Example: 3 items in list order with current 0: position -1 becomes 2, the last track.
        // With no current track, position 0 (the first track) is chosen.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) position = items.size() - 1;
        currentIndex = indexAt(position);
    }

    /**
     * A playlist is expandable, and so built by its playlist manager, when one of its tracks is a
     * podcast feed.
     */
    static boolean fromResources(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Types and files are read as parallel arrays paired by index, and entries beyond the
        // shorter array are ignored. The loop returns true at the first podcast row whose file
        // entry is non-empty.
        for (int index = 0; index < types.length && index < files.length; index++) {
            if (AudioItem.Source.of(types[index]) == AudioItem.Source.PODCAST && files[index].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are absent from the
        // saved file; fromJson's optString fallbacks read them back as null.
        json.put("id", id).put("name", name).put("folder", folder).put("ownerName", ownerName);
        json.put("title", title).put("description", description).put("subtitle", subtitle).put("extras", extras);
        json.put("version", version).put("source", source).put("format", format).put("category", category);
        json.put("author", author).put("creator", creator).put("annotation", annotation).put("info", info);
        json.put("image", image).put("playOrder", playOrder.name()).put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        json.put("items", tracks);
        // The order is saved even in SEQUENTIAL mode, so a list switched back to shuffle reuses it
        // while its length still matches.
        if (order != null) json.put("order", new JSONArray(order));
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerName = json.optString("ownerName", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.subtitle = json.optString("subtitle", null);
        playlist.extras = json.optString("extras", null);
        playlist.version = json.optString("version", null);
        playlist.source = json.optString("source", null);
        playlist.format = json.optString("format", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.creator = json.optString("creator", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.info = json.optString("info", null);
        playlist.image = json.optString("image", null);
        // playOrder and repeatMode are mandatory. A missing key throws JSONException and an
        // unknown name throws IllegalArgumentException, and PlaylistLoader.load turns both into
        // FAILED.
        playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject track = tracks.getJSONObject(index);
            // Each track must have a uri and a source. Title and description default to empty
            // strings, while album, artist and year default to null.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""),
                    track.optString("description", ""), AudioItem.Source.valueOf(track.getString("source")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.optJSONArray("order");
        if (order != null) {
            playlist.order = new int[order.length()];
            for (int position = 0; position < order.length(); position++) {
                playlist.order[position] = order.getInt(position);
            }
        }
        // Set after the items are filled, so setCurrentIndex checks the index against the loaded
        // list.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time of saving, and loads it back.
     */
    static class PlaylistLoader {
        /**
         * PENDING until load or save starts. This class never sets CANCELLED itself; load checks
         * it before starting and again before publishing its result.
         */
        enum LoaderMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the thread running load.
         */
        volatile LoaderMode mode = LoaderMode.PENDING;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isRunning() {
            return mode == LoaderMode.RUNNING;
        }

        boolean isPending() {
            return mode == LoaderMode.PENDING;
        }

        boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader does nothing and stays CANCELLED.
            if (isCancelled()) return;
            mode = LoaderMode.RUNNING;
            byte[] bytes;
            // The whole file is read before parsing. Read errors, including a missing file,
            // propagate to the caller before any JSON is parsed.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                bytes = readAll(in);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during parsing discards the result: playlist and mode stay
                // as they were, although timestamp has already been overwritten.
                if (isCancelled()) return;
                playlist = loaded;
                mode = LoaderMode.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) mode = LoaderMode.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // Requires a playlist, set through the one-argument constructor or an earlier load. A
            // JSON error sets FAILED and is rethrown wrapped in an IOException.
            mode = LoaderMode.RUNNING;
            byte[] bytes;
            try {
                // The timestamp written to the file is also kept on this loader, so the caller can
                // read it after saving.
                timestamp = System.currentTimeMillis();
                bytes = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                mode = LoaderMode.FAILED;
                throw new IOException(e);
            }
            // FileOutputStream truncates any existing file of that name, so each save replaces the
            // previous one.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                out.write(bytes);
            }
            mode = LoaderMode.DONE;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks; the caller stays responsible for closing the
     * stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Builds a playlist from a screen's resource arrays. Podcast feeds are downloaded and put in
     * as one track per episode, so a manager builds expandable playlists on its worker thread.
     */
    static class PlaylistExpander {
        /**
         * Becomes both the built playlist's id and its asset folder.
         */
        String key;
        ExpandMode expandMode;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerName;
        String title, description, subtitle, extras, version, source, format, category, author;
        String creator, annotation, info, image;

        private String name;
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Shares LoaderMode with PlaylistLoader. It is volatile so that cancel() from another
         * thread is seen by build and readFeed.
         */
        private volatile Playlist.PlaylistLoader.LoaderMode mode = PlaylistLoader.LoaderMode.PENDING;

        /**
         * Leaves key and name null, so a playlist built this way has a null id and matches no
         * other playlist.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel by index, and each row is stored as [file, title,
            // description, type]. Titles, descriptions and types must be at least as long as
            // files, or an ArrayIndexOutOfBoundsException is thrown.
            for (int index = 0; index < files.length; index++) {
                tracks.add(new String[]{files[index], titles[index], descriptions[index], types[index]});
            }
            return this;
        }

        boolean isRunning() {
            return mode == PlaylistLoader.LoaderMode.RUNNING;
        }

        boolean isPending() {
            return mode == PlaylistLoader.LoaderMode.PENDING;
        }

        boolean isCancelled() {
            return mode == PlaylistLoader.LoaderMode.CANCELLED;
        }

        void cancel() {
            mode = PlaylistLoader.LoaderMode.CANCELLED;
        }

        /**
         * Returns null when a feed can't be read or the expansion was cancelled.
         */
        Playlist build() {
            // When already cancelled, build returns null without changing mode.
            if (isCancelled()) return null;
            mode = PlaylistLoader.LoaderMode.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.extras = extras;
            playlist.version = version;
            playlist.source = source;
            playlist.format = format;
            playlist.category = category;
            playlist.author = author;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            for (String[] track : tracks) {
                AudioItem.Source source = AudioItem.Source.of(track[3]);
                if (source == AudioItem.Source.PODCAST) {
                    try {
                        // A podcast row is replaced by its episodes in feed order; the row's own
                        // title and description are not used.
                        playlist.items.addAll(readFeed(track[0]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One failing feed fails the whole build, and the tracks already added are
                        // dropped along with the playlist.
                        mode = PlaylistLoader.LoaderMode.FAILED;
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(track[0], track[1], track[2], source));
                }
                // Checked after each row, so a cancel stops the build at the next row boundary.
                // readFeed also stops parsing on cancel and returns the episodes it has so far.
                if (isCancelled()) return null;
            }
            // Shuffling after all items are in gives an order whose length matches, so playOrder()
            // uses it. With no current track, every index is shuffled.
            if (playlist.playOrder == PlayOrder.SHUFFLE) playlist.shuffle();
            mode = PlaylistLoader.LoaderMode.DONE;
            return playlist;
        }

        /**
         * One remote track per RSS item that has an enclosure.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            // getInputStream throws an IOException for an HTTP error status, and that exception
            // reaches build's catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                // text collects the character data seen since the most recent start tag. Title,
                // description and enclosure are reset at each item start, so nothing carries over
                // between episodes.
                String itemTitle = null, itemDescription = null, enclosure = null, text = "";
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled()) break;
                    if (event == XmlPullParser.START_TAG) {
                        // Reset at every start tag, so an end tag sees only the text after the
                        // latest start tag; for a leaf element, that is its own content.
                        text = "";
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        if ("title".equals(parser.getName())) {
                            itemTitle = text.trim();
                        } else if ("description".equals(parser.getName())) {
                            itemDescription = text.trim();
                        } else if ("item".equals(parser.getName())) {
                            inItem = false;
                            // Items without an enclosure url are skipped, and a missing title or
                            // description becomes an empty string. Every episode is a REMOTE
                            // track.
                            if (enclosure != null) {
                                episodes.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                        itemDescription != null ? itemDescription : "", AudioItem.Source.REMOTE));
                            }
                        }
                    }
                }
            } finally {
                // Runs after try-with-resources has closed the stream, even when parsing throws.
                connection.disconnect();
            }
            return episodes;
        }
    }
}
