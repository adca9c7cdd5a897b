package com.alneRia;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads the tags of a remote track's downloaded file in the background; a track that isn't
 * downloaded has none to read.
 */
class CacheInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    CacheInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        File file = new File(AudioCacheMap.EMPTY.generatePath(uris[0]));
        if (!file.exists()) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
