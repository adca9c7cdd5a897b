/*
 * Fills the owner's track-info fields when a lookup finishes and then shows the track info dialog
 * in place of the progress dialog. Title and description always come from the item; artist, album
 * and year come from the result.
 */
package com.alneRia;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio600961 owner;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio600961 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo loadedTrackInfo) {
        owner.removeDialog(Audio600961.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // skipping the display.
        if (loadedTrackInfo != null) {
            owner.trackInfoArtist = loadedTrackInfo.artist;
            owner.trackInfoAlbum = loadedTrackInfo.album;
            owner.trackInfoYear = loadedTrackInfo.year;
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
        owner.showDialog(Audio600961.DIALOG_TRACK_INFO);
    }
}
