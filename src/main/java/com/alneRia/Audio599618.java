/*
 * Lists a playlist and shows a tapped track's info. On create it listens for the playlist
 * manager's broadcasts and asks the manager service to load the saved playlist. A not-loaded reply
 * installs a new playlist and asks the service to expand it from resource arrays; a loaded or
 * expanded reply puts the manager's current playlist into the adapter. A tap stores the item and
 * shows progress dialog 3, whose preparation starts a lookup picked by the item's source.
 * Callbacks and posted runnables then fill the shared info fields, remove dialog 3 and show info
 * dialog 2.
 */
package com.alneRia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the screen's playlist, which its playlist manager loads, or expands from the screen's
 * resource arrays when there is no fresh saved file, and shows a tapped track's info.
 */
public class Audio599618 extends AppCompatActivity implements PlaylistAdapter.ItemClickListener {
    /**
     * Extra keys carry no screen name, so they are the same for every screen; only the action
     * strings include it.
     */
    private static final String EXTRA_PREFIX = "com.alneRia.PlaylistManager.extra.";

    /**
     * The uri of the live stream whose status page could not be read: it is not asked again.
     */
    String trackErrorMessage;
    /**
     * Shared state of the info dialog: the callbacks write these and updateTrackInfoViews reads
     * them, so they must be set before it runs.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription;
    boolean trackInfoAvailable;

    /**
     * Created along with the activity, so runnables posted here run on the thread that created it,
     * after the current dialog call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the manager's playlist arrives by broadcast; a tap before then gives a null
     * pending item and the error toast.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    /**
     * Handed from onItemClick to loadTrackInfo through the dialog's preparation, and cleared once
     * read so each tap's item is used only once.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that cancelling dialog 3 or destroying the screen can cancel the running lookup.
     */
    private LoadTask trackInfoTask;
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions carry the screen's prefix, so only the suffix is checked; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both take the else branch, and a null manager playlist leaves
            // the adapter as it is.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    /**
     * This name builds the action prefix and the playlist file name; for this screen the loaded
     * broadcast is com.alneRia.Audio599618.PlaylistManager.broadcast.PLAYLIST_LOADED and the file
     * is Audio599618_playlist.json.
     */
    protected String getScreenName() {
        return "Audio599618";
    }

    protected Class<?> getManagerClass() {
        return Audio599618_PlaylistManager.class;
    }

    protected Playlist getManagerPlaylist() {
        return Audio599618_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio599618_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Files, titles, descriptions and track types.
     */
    protected int[] getTrackArrays() {
        // The order matters: expandPlaylist sends index 0 as files, 1 as titles, 2 as descriptions
        // and 3 as track types.
        return new int[]{R.array.Audio599618_track_files, R.array.Audio599618_track_titles,
                R.array.Audio599618_track_descriptions, R.array.Audio599618_track_types};
    }

    protected MetadataFetchTask.AudioCallback newStreamInfoCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    protected TrackInfoCallback newFileInfoCallback(AudioItem item) {
        return new FileInfoCallback(this, item);
    }

    protected Runnable newTitleOnlyRunnable(AudioItem item) {
        return new TitleOnlyRunnable(this, item);
    }

    protected Runnable newErrorRunnable() {
        return new ErrorRunnable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The playlist is still null here; the receiver hands the adapter the real one later
        // through setPlaylist.
        adapter = new PlaylistAdapter(this, this, null, playlist, R.layout.audio_list_row);
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only when it holds every category the intent carries, so the
        // default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        // The receiver is registered before the load request is sent, so the manager's reply to it
        // finds a listener in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent load = new Intent(getActionPrefix() + "action.LOAD", null, this, getManagerClass());
        load.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        // A saved playlist counts as fresh for one day, DateUtils.DAY_IN_MILLIS, which is
        // 86,400,000 ms.
        load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops broadcasts reaching a destroyed screen, and the running lookup, if
        // any, is cancelled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) trackInfoTask.cancel(true);
        super.onDestroy();
    }

    private String getActionPrefix() {
        return "com.alneRia." + getScreenName() + ".PlaylistManager.";
    }

    private String getPlaylistFilename() {
        return getScreenName() + "_playlist.json";
    }

    /**
     * A new playlist keyed as Audio599618/playlist_1 for this screen is set on the manager before
     * the expand request, which then fills it from the four arrays and saves it under the same
     * file name that the load request uses.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = getScreenName() + "/playlist_1";
        setManagerPlaylist(expander.build());
        int[] arrays = getTrackArrays();
        Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    public void onItemClick(int index) {
        // Dialog 3 is shown even with no item; its preparation then posts the error runnable.
        pendingItem = playlist != null ? playlist.getItem(index) : null;
        showDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress spinner and dialog 2 the track info; the callbacks and
        // runnables use these two ids.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    // Removing the dialog drops the cached instance, so the next tap builds a
                    // fresh one.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        if (id == 2) {
            // The inflated view is kept so updateTrackInfoViews and prepareTrackInfoDialog can
            // reach it; it is null until dialog 2 is first created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            // Preparation runs on every show, so every tap starts a new lookup even though the
            // dialog is built only once.
            loadTrackInfo();
        } else if (id == 2) {
            // The first time dialog 2 shows, the callbacks' earlier update found no view, so this
            // call is what fills the new view.
            updateTrackInfoViews();
        }
    }

    /**
     * A live stream's status page is read unless it failed before; files have their tags read.
     */
    private void loadTrackInfo() {
        AudioItem item = pendingItem;
        pendingItem = null;
        if (item == null) {
            // Posting lets the current showDialog(3) finish before the runnable removes that
            // dialog.
            handler.post(newErrorRunnable());
        } else if (item.source.isLive()) {
            // The item's uri is compared with the stored trackErrorMessage; on a match no new
            // lookup is started and only the title is shown.
            if (item.uri.equals(trackErrorMessage)) {
                handler.post(newTitleOnlyRunnable(item));
            } else {
                MetadataFetchTask task = new MetadataFetchTask(newStreamInfoCallback(item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(newFileInfoCallback(item));
                // The asset path is the playlist folder joined to the item's uri, so folder audio
                // and uri a.mp3 open audio/a.mp3; openFd throws, for example, for a missing or
                // compressed asset.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                handler.post(newErrorRunnable());
            }
        } else {
            // An item that is neither live nor an asset has its tags read by uri through
            // CacheInfoTask.
            CacheInfoTask task = new CacheInfoTask(newFileInfoCallback(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A stream whose status page could not be read shows its title alone.
     */
    void fetchTrackInfo(AudioItem item, LoadResult result) {
        // The lookup is over, so cancelling dialog 3 or destroying the screen must no longer reach
        // this task.
        trackInfoTask = null;
        if (result == null) {
            handler.post(newTitleOnlyRunnable(item));
            return;
        }
        // Dialog 3 is removed before dialog 2 is shown, and the fields are cleared first so
        // nothing from the last track remains.
        removeDialog(3);
        clearTrackInfo();
        prepareTrackInfoDialog();
        String song = result.getDescription();
        // For a title Radio and a song text Artist - Song this gives Radio, a blank line, then
        // Artist - Song; an empty song text leaves the title alone.
        infoTitle = song.length() > 0 ? item.title + "\n\n" + song : item.title;
        // The stream's status lines go into infoGenre, which updateTrackInfoViews shows in the
        // shoutcast section; a nonzero online value picks the online text.
        infoGenre = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, result.bitrate);
        infoDescription = item.description;
        updateTrackInfoViews();
        trackInfoAvailable = true;
        showDialog(2);
    }

    void clearTrackInfo() {
        // Empty strings make updateTrackInfoViews hide every optional section.
        infoTitle = infoArtist = infoAlbum = infoYear = infoGenre = infoDescription = "";
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) trackInfoView.scrollTo(0, 0);
    }

    /**
     * Each section of the info dialog shows only when it has a text.
     */
    void updateTrackInfoViews() {
        // Before dialog 2 is first created there is no view; onPrepareDialog calls this again once
        // it exists.
        if (trackInfoView == null) return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        // Each row holds heading, line and text ids, and row i shows texts[i], so both arrays must
        // keep the same order; the text view is always the row's third id.
        int[][] sections = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] texts = {infoArtist, infoAlbum, infoYear, infoGenre, infoDescription};
        for (int section = 0; section < sections.length; section++) {
            // A null or empty text hides all three views of its section.
            boolean shown = texts[section] != null && texts[section].length() > 0;
            for (int id : sections[section]) {
                trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) trackInfoView.findViewById(sections[section][2])).setText(texts[section]);
        }
    }

    /**
     * Listener for one item's track request. It hands responses, together with that item, to the outer
     * class and records some error messages.
     */
    static final class StreamInfoCallback implements MetadataFetchTask.AudioCallback {
        final Audio599618 outer;
        final AudioItem item;

        StreamInfoCallback(Audio599618 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            // fetchTrackInfo gets the same item that was tapped, even if another tap came later.
            outer.fetchTrackInfo(item, result);
        }

        @Override
        public final void onError(String eMsg, int eCode) {
            // Keep the message only for error codes -3 and -1
            if ((eCode == -3) || (eCode == -1)){
                // Messages for any other code are dropped.
                this.outer.trackErrorMessage = eMsg;
            }
        }
    }

    /**
     * Fills the track info fields from the file's tags, then replaces dialog 3 with dialog 2.
     */
    static final class FileInfoCallback implements TrackInfoCallback {
        final Audio599618 outer;
        final AudioItem item;

        FileInfoCallback(Audio599618 outer, AudioItem item) {
            this.outer= outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Both AssetInfoTask and CacheInfoTask results arrive here.
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.infoTitle  = item.title;

            // With null info, artist, album and year become empty. Genre is always empty here.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum  = trackInfo.album;
                outer.infoYear   = trackInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear  = "";
            }
            outer.infoGenre = "";

            outer.infoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.trackInfoAvailable = true;
            // The scroll follows the update, so the new text opens at the top once the view
            // exists.
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Every other info field
     * is left empty.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio599618 outer;
        final AudioItem item;

        TitleOnlyRunnable(Audio599618 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted when the item's stream failed before or its status page gave a null result.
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

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio599618 outer;

        ErrorRunnable(Audio599618 audio599618) {
            outer = audio599618;
        }

        @Override
        public final void run() {
            // Posted when there is no item or its asset cannot be opened.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
