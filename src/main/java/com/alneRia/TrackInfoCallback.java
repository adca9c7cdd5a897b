package com.alneRia;

interface TrackInfoCallback {
    /**
     * info is null when the file has no tags to read.
     */
    void onTrackInfo(TrackInfo info);
}
