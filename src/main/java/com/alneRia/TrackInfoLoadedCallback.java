/*
 * Receives fetched track details and shows them in the owner's track-info dialog, replacing dialog
 * 3 with dialog 2; title and description come from the item.
 */
package com.alneRia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio600967 owner;
	private final AudioItem item;

	TrackInfoLoadedCallback(final Audio600967 inOwner, final AudioItem initialItem) {
		owner = inOwner;
		item = initialItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
