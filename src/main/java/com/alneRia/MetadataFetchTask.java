package com.alneRia;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's Shoutcast status page, /7.html, in the background.
 */
class MetadataFetchTask extends LoadTask<String, LoadResult> {
    /**
     * The error codes passed to onError.
     */
    static final int ERROR_NETWORK = -1;
    static final int ERROR_UNREADABLE = -3;

    interface AudioCallback {
        void onResult(LoadResult result);

        void onError(String uri, int code);
    }

    private final AudioCallback callback;
    private String uri;
    private int errorCode;

    MetadataFetchTask(AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        HttpURLConnection connection = null;
        try {
            URL statusPage = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // Shoutcast servers answer the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                LoadResult result = LoadResult.parse(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
                if (result == null) errorCode = ERROR_UNREADABLE;
                return result;
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A failure reports the stream's uri and its code, then a null result.
     */
    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) callback.onError(uri, errorCode);
        callback.onResult(result);
    }
}
