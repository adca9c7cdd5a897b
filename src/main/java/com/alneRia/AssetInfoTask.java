/*
 * Reads an asset's artist, album and year tags off the main thread and hands the result, or null,
 * to the callback in onPostExecute. The retriever is released and the descriptor closed in every
 * path, whether the tags were read or not.
 */
package com.alneRia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags in the background.
 */
class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover just a slice of a larger file, so the start offset and
            // length pick out the asset's own bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, the same result as a file without
            // tags.
            return null;
        } finally {
            release(retriever);
            try {
                // The caller opens the descriptor and the task closes it, so the task owns it once
                // executed.
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Null when the file has none of artist, album and year.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.artist == null && info.album == null && info.year == null) return null;
        // Each missing tag becomes an empty string, so every field of a returned info is non-null.
        if (info.artist == null) info.artist = "";
        if (info.album == null) info.album = "";
        if (info.year == null) info.year = "";
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
