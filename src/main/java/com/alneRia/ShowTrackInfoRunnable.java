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
        // dialog 3: loading, dialog 2: track info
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
