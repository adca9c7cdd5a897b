/*
 * A playlist audio screen that keeps Audio599618's behaviour and swaps in its own pieces: its
 * playlist manager, the four resource arrays that describe its tracks, and callbacks for
 * background track-info reads. A stream status result goes to fetchTrackInfo. File tags, or only
 * the title, remove dialog 3, fill the info fields and show dialog 2. A failed read removes dialog
 * 3 and shows a toast.
 */
package com.alneRia;

import android.widget.Toast;

/**
 * The same kind of screen as Audio599618, with its own playlist, playlist manager and track info
 * pieces.
 */
public class Audio600957 extends Audio599618 {
    @Override
    protected String getScreenName() {
        return "Audio600957";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio600957_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is kept by the manager class rather than this instance; the tests reset it
        // with setPlaylist(null).
        return Audio600957_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio600957_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // The order of the four arrays is files, titles, descriptions, types; the names say entry
        // i of each array describes the same track.
        return new int[]{R.array.Audio600957_track_files, R.array.Audio600957_track_titles,
                R.array.Audio600957_track_descriptions, R.array.Audio600957_track_types};
    }

    @Override
    protected MetadataFetchTask.AudioCallback newStreamInfoCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    @Override
    protected TrackInfoCallback newFileInfoCallback(AudioItem item) {
        return new FileInfoCallback(this, item);
    }

    @Override
    protected Runnable newTitleOnlyRunnable(AudioItem item) {
        return new TitleOnlyRunnable(this, item);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new ErrorRunnable(this);
    }

    static final class StreamInfoCallback implements MetadataFetchTask.AudioCallback {
        final Audio600957 outer;
        final AudioItem item;

        StreamInfoCallback(Audio600957 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            // After a failure, MetadataFetchTask calls onError and then this method with a null
            // result, so fetchTrackInfo also sees null.
            outer.fetchTrackInfo(item, result);
        }

        @Override
        public final void onError(String eMsg, int eCode) {
            // Keep the message only for error codes -3 and -1
            switch (eCode){
                // These are MetadataFetchTask.ERROR_UNREADABLE and ERROR_NETWORK, the only codes
                // that task sets; it passes the stream's uri as the first argument.
                case -3:
                case -1:
                    this.outer.trackErrorMessage = eMsg;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the track info fields from the file's tags, then replaces dialog 3 with dialog 2.
     */
    static final class FileInfoCallback implements TrackInfoCallback {
        final Audio600957 outer;
        final AudioItem item;

        FileInfoCallback(Audio600957 outer, AudioItem item) {
            this.outer= outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.infoTitle  = item.title;

            // CacheInfoTask delivers null when the file isn't downloaded or its tags can't be
            // read, which leaves blank fields.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum  = trackInfo.album;
                outer.infoYear   = trackInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear  = "";
            }
            // No tag reader fills a genre, so it is always blank.
            outer.infoGenre = "";

            outer.infoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.trackInfoAvailable = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    static final class TitleOnlyRunnable implements Runnable {
        final Audio600957 outer;
        final AudioItem item;

        TitleOnlyRunnable(Audio600957 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Here the dialog is prepared before the fields are set, which is the reverse of
            // FileInfoCallback.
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

    static final class ErrorRunnable implements Runnable {
        final Audio600957 outer;

        ErrorRunnable(Audio600957 audio600957) {
            outer = audio600957;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 2 is not shown, and trackInfoAvailable is left as it was.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
