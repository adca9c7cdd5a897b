package com.alneRia;

import com.alneRia.MetadataFetchTask.AudioCallback;

final class TrackFetchCallback implements AudioCallback {
	private final Audio600967 owner;
	private final AudioItem item;

	TrackFetchCallback(final Audio600967 inOwner, final AudioItem initialItem) {
		owner = inOwner;
		item = initialItem;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		owner.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(final String content, final int errorType) {
		// Only these two error types keep the content in lastBadHtml; other errors are dropped
		// silently.
		if ((errorType == -3) || (errorType == -1)) {
			owner.lastBadHtml = content;
		}
	}
}
