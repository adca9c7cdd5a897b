package com.alneRia;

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
        return Audio600957_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio600957_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[]{R.array.Audio600957_track_files, R.array.Audio600957_track_titles,
                R.array.Audio600957_track_descriptions, R.array.Audio600957_track_types};
    }

    @Override
    protected MetadataFetchTask.AudioCallback newStreamInfoCallback(AudioItem item) {
        return new Audio600957$16(this, item);
    }

    @Override
    protected TrackInfoCallback newFileInfoCallback(AudioItem item) {
        return new Audio600957$17(this, item);
    }

    @Override
    protected Runnable newTitleOnlyRunnable(AudioItem item) {
        return new Audio600957$18(this, item);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new Audio600957$19(this);
    }
}
