package com.alneRia;

final class TrackFetchCallback implements MetadataFetchTask.AudioCallback {
    final Audio600961 owner;
    final AudioItem item;
    private final Audio600967 screen;

    TrackFetchCallback(final Audio600961 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
        this.screen = null;
    }

    TrackFetchCallback(final Audio600967 inOwner, final AudioItem initialItem) {
        owner = null;
        screen = inOwner;
        item = initialItem;
    }

    @Override
    final public void onResult(final LoadResult loadResult) {
        if (owner != null) {
            owner.fetchTrackInfo(item, loadResult);
        } else {
            screen.fetchTrackInfo(item, loadResult);
        }
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only these two codes store the stream's uri. Any other code leaves lastBadHtml unchanged.
        if(responseCode == -3
                || responseCode == -1) {
            // keep the uri of the stream that failed, so that it is not asked again
            if (owner != null) {
                owner.lastBadHtml = html;
            } else {
                screen.lastBadHtml = html;
            }
        }
    }
}
