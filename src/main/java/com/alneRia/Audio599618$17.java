package com.alneRia;

/**
 * Fills the track info fields from the media store result, then replaces dialog 3 with dialog 2.
 */
final class Audio599618$17 implements TrackInfoCallback {
    final Audio599618 outer;
    final AudioItem item;

    Audio599618$17(Audio599618 outer, AudioItem item) {
        this.outer= outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo mediaStoreInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle  = item.title;
        
        // With null info, artist, album and year become empty. Genre is always empty here.
        if (mediaStoreInfo != null) {
            outer.infoArtist = mediaStoreInfo.artist;
            outer.infoAlbum  = mediaStoreInfo.album;
            outer.infoYear   = mediaStoreInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear  = "";
        }
        outer.infoGenre = "";
        
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
