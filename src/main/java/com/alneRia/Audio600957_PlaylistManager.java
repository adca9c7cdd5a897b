/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The playlist being worked on is a static
 * field shared with the rest of the app: setPlaylist installs it, EXPAND and SAVE read it, and a
 * successful load or expand replaces it before its broadcast goes out. Each status change is kept
 * both in the instance field and in private shared preferences, so other components can poll it
 * through readStatus and the is... helpers. A CANCEL intent is handled in onStartCommand on the
 * main thread, ahead of the queued work, by flagging the loader and expander the worker is using.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading/expanding/saving the audio playlist in a background thread.<br/>
 * The playlist which is being expanded/saved is the one currently held by this class.
 */
public class Audio600957_PlaylistManager extends IntentService {
    /**
     * The playlist which is currently loaded.<br/>
     * Set from outside through {@link #setPlaylist(Playlist)} and by this service when a playlist is loaded or expanded.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Must be called before sending an EXPAND or SAVE intent, because those actions work on
     * whatever is stored here; with null, EXPAND ends in ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    static void setPlaylist(Playlist newPlaylist) {
        Audio600957_PlaylistManager.currentPlaylist = newPlaylist;
    }
    /**
     * Receivers of the loaded or expanded broadcast can read the new playlist here, because it is
     * stored before the broadcast is sent.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load and is replaced by savePlaylist with one wrapping the playlist
     * to write, so the cancel paths always reach the one in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance any LOAD or
     * EXPAND still in the queue is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio600957_PlaylistManager() {
        super("Audio600957_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through the app-local manager, so only receivers registered in this
        // process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone, so service shutdown does not mark
        // the write as cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        // The expander is cancelled on shutdown whatever the status, since an expansion has
        // nothing to persist.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Cancel command is handled here, before the queued commands are processed
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here instead of in onHandleIntent, because the worker would only
            // reach it after all the intents queued before it.
            if (PlaylistManagerAction_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManagerAction_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.alneRia.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0
                // to skip the staleness check.
                final long maxStalePeriod = intent.getLongExtra("com.alneRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename ends the request before any loader is created, with
                // ERROR_LOADING and no filename in the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxStalePeriod);

                // Checked after the load returns, so a cancellation that arrived mid-load discards
                // the result instead of installing it.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        handleLoadResult(loadedPlaylist, filename);
                    } else {
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistManagerBroadcast_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.alneRia.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (PlaylistManagerAction_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a setPlaylist call during the expansion does not change which
                // playlist is expanded.
                final Playlist receivedPlaylist = currentPlaylist;
                if(receivedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so every error broadcast after this point carries the id of
                // the playlist that was asked for.
                final String receivedPlaylistId = receivedPlaylist.id;

                final int playlistFileNamesArrayResId = intent.getIntExtra("com.alneRia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int playlistTitlesArrayResId = intent.getIntExtra("com.alneRia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int playlistDescriptionsArrayResId = intent.getIntExtra("com.alneRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int playlistTypesArrayResId = intent.getIntExtra("com.alneRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.alneRia.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a missing one does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.alneRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, receivedPlaylist.id);
                    return;
                } else if(receivedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(receivedPlaylist.id, receivedPlaylist.name);
                        if(playlistExpander != null) {
                            final String[] playlistFileNames = res.getStringArray(playlistFileNamesArrayResId);
                            final String[] playlistTitles = res.getStringArray(playlistTitlesArrayResId);
                            final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsArrayResId);
                            final String[] playlistTypes = res.getStringArray(playlistTypesArrayResId);
                            // Copying these fields onto the expander makes the built playlist keep
                            // the original's version, source, format and category.
                            playlistExpander.version = receivedPlaylist.version;
                            playlistExpander.source = receivedPlaylist.source;
                            playlistExpander.format = receivedPlaylist.format;
                            playlistExpander.category = receivedPlaylist.category;
                            // The four resource arrays are passed to addTracks side by side, one
                            // entry per track in each.
                            expandedPlaylist = playlistExpander.addTracks(playlistFileNames, playlistTitles, playlistDescriptions, playlistTypes).build();
                        }
                    }
                }

                // A cancellation during the expansion wins even when build returned a playlist;
                // that playlist is dropped and the shared one is left as it was.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, receivedPlaylistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told of the expanded playlist before the shared field is
                    // replaced and the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistManagerBroadcast_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.alneRia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs right after the expansion on the same worker thread, so no
                    // other queued intent can get in between.
                    if(shouldSaveAfterExpanding) {
                        // will change status & broadcast saving...
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, receivedPlaylistId);
                }
            } else if (PlaylistManagerAction_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the shared playlist as it stands when the intent is handled, not
                // when it was sent.
                final Playlist receivedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.alneRia.PlaylistManager.extra.FILENAME");
                savePlaylist(receivedPlaylist, filename);
            } else if (PlaylistManagerAction_CANCEL.equals(action)) {
                // nothing here, handled more urgently in onStartCommand
            }
        }
    }

    /**
     * Handle action loadPlaylist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename, final long maxStalePeriod) {
        // A new loader for each load, stored in the field so that CANCEL and onDestroy act on the
        // one in use.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
            return null;
        }

        Playlist loadedPlaylist = null;
        try {
            // The time is read before loading, so the age is measured from the moment the request
            // started.
            final java.util.Calendar now = java.util.Calendar.getInstance();
            final long nowInMillis = now.getTimeInMillis();

            playlistLoader.load(this, filename);

            // A cancelled or failed load returns null. A cancelled one leaves the status at
            // LOADING; a failed one sets ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                final long playlistAge = nowInMillis - playlistLoader.timestamp;
                // With now 100000 and a loader timestamp of 40000 the age is 60000; a limit of
                // 50000 makes it STALE, a limit of 0 skips the check, and a timestamp later than
                // now (negative age) also counts as STALE.
                if (maxStalePeriod > 0 && (playlistAge < 0 || playlistAge > maxStalePeriod)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is built and passed on; a stale one returns null and
                    // reaches the not-loaded broadcast.
                    loadedPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught first to get its own
            // NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built from the playlist to be written and replaces the load loader in
            // the field.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver reading the status sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or a failed write; the filename is passed on as given,
        // null included.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes go through here, so the field and the stored preference stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PlaylistManagerPreff_STATUS, status);
    }

    /**
     * Save the status to the application's preferences.
     * @param key the preference key under which the status is saved
     * @param status the status value to save
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PlaylistManagerPrefs, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManagerPrefs, MODE_PRIVATE);
        if (prefs != null) {
            // With no stored key the result is UNKNOWN; a stored text that is not a PlaylistStatus
            // name makes valueOf throw IllegalArgumentException.
            if (prefs.contains(PlaylistManagerPreff_STATUS)) {
                String savedStatus = prefs.getString(PlaylistManagerPreff_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return result;
    }

    /**
     * Reads the stored status, so it works from any component without a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND has set its status and not yet replaced it with an outcome.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING are grouped here because an expansion with saving enabled moves on into
     * a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent targets this service by class and carries a staleness limit of 0, so a file of
     * any age is loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(PlaylistManagerAction_LOAD, null, context, Audio600957_PlaylistManager.class);
        intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.alneRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // don't care if stale or not
        return intent;
    }

    /**
     * Sent only after a successful write, with the filename that was written.
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerBroadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // note: the status should be set by the caller before this method.
    private void broadcastError(final String filename, final String playlistId) {
        // The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must
        // check for them.
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerBroadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alneRia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.alneRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The shared playlist is replaced before the broadcast, so a receiver calling getPlaylist gets
     * the one just loaded.
     */
    private void handleLoadResult(final Playlist loadedPlaylist, final String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(PlaylistManagerBroadcast_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.alneRia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Public so other classes can build and match the action and broadcast names, which all share
     * this prefix.
     */
    public static String getActionPrefix() { return "com.alneRia.Audio600957.PlaylistManager."; }
    private static final String PlaylistManagerAction_LOAD = getActionPrefix() + "action.LOAD";
    private static final String PlaylistManagerAction_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String PlaylistManagerAction_SAVE = getActionPrefix() + "action.SAVE";
    private static final String PlaylistManagerAction_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The name of the preferences file holding the persisted status, kept apart from the action
     * names.
     */
    private static final String PlaylistManagerPrefs = "com.alneRia.Audio600957.PlaylistManager";
    private static final String PlaylistManagerPreff_STATUS = "STATUS";
    private static final String PlaylistManagerBroadcast_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManagerBroadcast_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManagerBroadcast_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManagerBroadcast_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String PlaylistManagerBroadcast_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
}
