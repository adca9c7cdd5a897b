/*
 * Fills the owner's track-info fields from the item alone, keeping its title and description and
 * blanking the rest. It then refreshes the views, marks the info as showing and replaces dialog 3
 * with dialog 2.
 */
package com.alneRia;

final class ShowBasicInfoRunnable implements Runnable {
	private final Audio600967 owner;
	private final AudioItem item;

	ShowBasicInfoRunnable(final Audio600967 inOwner, final AudioItem initialItem) {
		owner = inOwner;
		item = initialItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
