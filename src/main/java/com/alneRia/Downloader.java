/*
 * Streams one HTTP response into a ".part" file beside the destination and renames it into place
 * only when the body is complete and not cancelled. The listener gets the Content-Length first,
 * then a report after each interval of bytes and one at the end, and it can cancel through its
 * return value. A non-2xx response or a refused mime type throws before any file is created.
 */
package com.alneRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
final class Downloader {
    interface DownloadListener {
        /**
         * How many bytes to receive between two progress reports.
         */
        int getProgressInterval();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * The file is written beside its destination and moved there once complete; a cancelled
     * download leaves nothing. An HTTP error or a refused mime type throws.
     */
    static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // code / 100 keeps the hundreds digit, so 206 passes while 304 or 404 throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + fromUri);
            String contentType = connection.getContentType();
            // The Content-Type up to any parameters, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " " + fromUri);
            }
            // -1 when the server sends no Content-Length.
            listener.setTotalBytes(connection.getContentLengthLong());

            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            File part = new File(to.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                for (int count = in.read(buffer); count != -1 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    received += count;
                    // The interval is read on each chunk; e.g. with 100000 and full 8192-byte
                    // reads, reports come at 106496 and then 212992 bytes.
                    if (received - reported >= listener.getProgressInterval()) {
                        reported = received;
                        cancelled = listener.onProgress(received);
                    }
                }
                // A final report covers bytes after the last one, so the last report carries the
                // total; an empty body gets no report.
                if (!cancelled && received != reported) cancelled = listener.onProgress(received);
            }
            if (cancelled) {
                part.delete();
            } else if (!part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to write " + to);
            }
        } finally {
            // Runs on success, on cancel and on any exception.
            connection.disconnect();
        }
    }
}
