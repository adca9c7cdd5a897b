/*
 * Keeps the download cache's per-uri entries in insertion order and limits their count. Every
 * setter makes a missing entry through entry, which trims the map: entries are dropped from the
 * head and their files deleted. Listeners are volatile and read once into a local, and status
 * changes are reported outside the lock. The map is saved and read back as a JSON array.
 */
package com.alneRia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, by track uri. Past its size the oldest entry is dropped and its
 * file deleted.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With size 0 the map keeps nothing: each new entry is trimmed the moment it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Insertion order, not access order, so a get never moves an entry and the head is always the
     * earliest added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry of a uri, made when it has none.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // With size 0, as in EMPTY, the new item is removed at once, so it is changed by the
            // caller but never kept.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // With size 2 holding a and b, adding c removes a and deletes a's file, if its path is
        // non-empty and the file exists.
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().filePath;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                // The listener hears only about files that existed, with the delete result.
                if (listener != null) listener.onFileDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            // Reading and setting under the lock, then calling the listener outside it, lets the
            // listener call back into the map; it is told only when the status really changed.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(uri, status);
    }

    synchronized void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    /**
     * The full path of a uri's file; a path itself, such as an entry's filePath, is its own.
     */
    synchronized String getFilePath(String uriOrPath) {
        CacheItem item = items.get(uriOrPath);
        // A uri with no entry is given back as is.
        return item != null ? item.filePath : uriOrPath;
    }

    /**
     * Where a download is written until it is complete.
     */
    String getTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : null;
    }

    String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alneRia/cache/audio").getPath();
    }

    /**
     * The same uri always gets the same file.
     */
    String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Unsafe characters become underscores, so a last segment song 1.mp3 gives song_1.mp3, and
        // a uri with no path segment uses audio.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        // The hex of uri.hashCode() comes first, so two uris with the same last segment still get
        // different files unless their hashes match.
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the other map's entries that this one doesn't have.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is locked first, then this one; the same CacheItem objects end up shared
        // by both maps.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
                }
                // Merged entries come after this map's own, so a trim past the size drops this
                // map's oldest entries first.
                trim();
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("uri", entry.getKey()).put("filePath", item.filePath)
                        .put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        // The map gets the service's default size and no delete listener, so a file holding more
        // entries than that trims the first ones and deletes their files without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            JSONArray entries = new JSONArray(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
            for (int index = 0; index < entries.length(); index++) {
                JSONObject json = entries.getJSONObject(index);
                CacheItem item = map.entry(json.getString("uri"));
                item.filePath = json.getString("filePath");
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
