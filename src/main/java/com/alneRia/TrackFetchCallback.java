package com.alneRia;

final class TrackFetchCallback implements MetadataFetchTask.AudioCallback {
    final Audio600961 owner;
    final AudioItem item;

    TrackFetchCallback(final Audio600961 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onResult(final LoadResult loadResult) {
        owner.fetchTrackInfo(item, loadResult);
    }

    @Override
    public final void onResponse(final String html, final int responseCode) {
        // Only these two codes store the HTML. Any other code leaves lastBadHtml unchanged.
        if(responseCode == -3
                || responseCode == -1) {
            // keep the response of a failed request
            owner.lastBadHtml = html;
        }
    }
}
