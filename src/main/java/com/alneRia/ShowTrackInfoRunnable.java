/*
 * Shows the track info dialog using only what the AudioItem holds: title and description are
 * copied, and artist, album, year and shoutcast are blanked. The progress dialog is removed and
 * the owner's fields are reset before the new values are written.
 */
package com.alneRia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio600961 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio600961 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void run() {
        owner.removeDialog(Audio600961.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed before showingTrackInfo is set and the dialog is shown, so the
        // dialog opens with these values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600961.DIALOG_TRACK_INFO);
    }
}
