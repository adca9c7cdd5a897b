package com.alneRia;

/**
 * Listener for one item's track request. It hands responses, together with that item, to the outer
 * class and records some error messages.
 */
final class Audio600957$16 implements MetadataFetchTask.AudioCallback {
    final Audio600957 outer;
    final AudioItem item;

    Audio600957$16(Audio600957 outer, AudioItem item) {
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
        switch (eCode){
	        case -3:
	        case -1:
	            this.outer.trackErrorMessage = eMsg;
	        // The two cases fall through into default, which only breaks.
	        default:
	        	break;
        }
    }
}
