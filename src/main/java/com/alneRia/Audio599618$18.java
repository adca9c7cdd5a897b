package com.alneRia;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is left empty.
 */
final class Audio599618$18 implements Runnable {
    final Audio599618 outer;
    final AudioItem item;

    Audio599618$18(Audio599618 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoTitle  = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear  = "";
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
