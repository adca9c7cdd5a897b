package com.alneRia;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is left empty.
 */
final class Audio600957$18 implements Runnable {
    final Audio600957 outer;
    final AudioItem item;

    Audio600957$18(Audio600957 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio600957.access$4500(outer);
        Audio600957.access$4700(outer);
        outer.infoTitle  = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear  = "";
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        Audio600957.access$4300(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
