package com.alneRia;

/**
 * Listener for one item's track request. It hands responses, together with that item, to the outer
 * class and records some error messages.
 */
final class Audio599618$16 implements MetadataFetchTask.AudioCallback {
    final Audio599618 outer;
    final AudioItem item;

    Audio599618$16(Audio599618 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult trackResponse) {
        outer.fetchTrackInfo(item, trackResponse);
    }

    @Override
    public final void onError(String eMsg, int eCode) {
        // Keep the message only for error codes -3 and -1
        if ((eCode == -3) || (eCode == -1)){
            // Messages for any other code are dropped.
            this.outer.trackErrorMessage = eMsg;
        }
    }
}
