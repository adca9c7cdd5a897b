package com.alneRia;

/**
 * A live stream server's status: listeners, bitrate and the song playing.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /**
     * Non-zero when the stream is up.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String description = "";

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song title.
     */
    String getDescription() {
        return description;
    }

    /**
     * Reads a Shoutcast /7.html body: "current,status,peak,max,unique,bitrate,song title". Returns
     * null when the body doesn't have that form.
     */
    static LoadResult parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.description = fields[6].trim();
        return result;
    }
}
