/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local listeners as a broadcast. onHandleIntent chooses a branch by
 * intent action. Loading goes through a Playlist.PlaylistLoader with an age check, expanding
 * builds a new playlist from string-array resources with a Playlist.PlaylistExpander, and saving
 * writes the static currentPlaylist through a loader. Each step records a PlaylistStatus in shared
 * preferences, where the static getStatus helpers read it. Cancel requests arrive on the main
 * thread and flag the busy loader or expander, and the worker thread checks those flags
 * afterwards.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio600967_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so the broadcast helpers work only after the service has been created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; expand and save requests read it, and
     * successful load or expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS = "com.alneRia.Audio600967.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread on a cancel request and not cleared in this class, so later load or
     * expand requests handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio600967_PlaylistManager() {
        super("Audio600967_PlaylistManager");
    }

    /**
     * Lets other classes in the package supply the playlist that later expand or save requests
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save as cancelled; a pending or running load is marked cancelled instead.
        if(status!= PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    // Cancel requests are handled right away instead of being queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a loader or expander that is busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The cancel intent is still passed to super below and queued; when onHandleIntent
                // reaches it, the CANCEL branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the intent
                // carries no max age.
                final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A missing or empty filename fails before any loader is created, with status
                // ERROR_LOADING.
                if((filename == null) || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeInMS);
                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist was
                    // produced.
                    if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())){
                        if(playlist != null)
                            broadcastLoaded(playlist, filename);
                        else {
                            // A null playlist without cancellation covers the NOT_FOUND, STALE and
                            // ERROR_LOADING outcomes set inside loadPlaylist; the status name
                            // travels in the broadcast.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field so that a concurrent setCurrentPlaylist
                // cannot swap the playlist during expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept separately for the error broadcasts, which carry the id of the playlist
                // that failed to expand.
                String id = playlistToExpand != null? playlistToExpand.id : null;
                // Missing resource extras default to 0; each id must name an existing string-array
                // resource for the expansion to work.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag; savePlaylist still rejects a null
                // filename with ERROR_SAVING.
                final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else
                    playlist = playlistToExpand != null?
                            expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, typesResId)
                            : null;

                // A cancelled expander takes priority over any result, so a built playlist is
                // dropped and not broadcast.
                if(expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else  if(playlist != null) {
                    // AudioService receives the new playlist before listeners are told, and
                    // broadcastExpanded makes it the current playlist before any save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or ERROR.
                    if(save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToBeSaved = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
                // playlist or no filename.
                savePlaylist(playlistToBeSaved, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {}
        }
    }

    private Playlist loadPlaylist(final String basename, final long maxAgeInMilliSecs)
    {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can reach it while load runs.
        loader =  new Playlist.PlaylistLoader();
        if(loader!=null)
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long nowInMilliSecs = System.currentTimeMillis();
                loader.load( this, basename );
                // A cancelled load that did not fail sets no status here; the caller sets
                // CANCELLED_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()){
                    final long ageInMS = nowInMilliSecs - loader.timestamp;
                    // A max age of zero or less skips the check. With the one-day default, a
                    // timestamp two hours old gives 7,200,000 ms, which is within 86,400,000, so
                    // the playlist is FRESH. A timestamp 25 hours old gives 90,000,000 ms and is
                    // STALE, as is a timestamp in the future, whose age is negative.
                    if((maxAgeInMilliSecs <=0) || (ageInMS >=0 && ageInMS <= maxAgeInMilliSecs)) {
                        playlist  = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to tell
                // a missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }
    // Synthesize tracks from raw data
    private Playlist expandPlaylist(final Playlist playlist,
                                    final int filesResId,
                                    final int titlesResId,
                                    final int descriptionsResId,
                                    final int typesResId)
    {
        // Returns null when resources are unavailable; the source playlist is only read, not
        // changed here.
        Playlist expandedPlaylist = null;
        final Resources res = this.getResources();
        if(res != null){
            // Kept in the field so that a cancel request can reach the expander while addTracks
            // runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if(expander!=null){
            /*
             * Retrieve arrays from resources
             */
                String[] files = res.getStringArray(filesResId);
                // The four arrays go to addTracks side by side: files, titles, descriptions, then
                // types.
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(typesResId);
                // Metadata other than id and title is copied so the expanded playlist keeps the
                // source playlist's details.
                expander.creator = playlist.creator;
                expander.annotation = playlist.annotation;
                expander.info = playlist.info;
                expander.image = playlist.image;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlistToBeSaved,final String filename)
    {if((playlistToBeSaved != null) && (filename !=null) && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the given playlist does the writing; onDestroy sees it in the
            // field but skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if(loader!=null)
                try {
                    loader.save(this, filename );
                    // Reached only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Each status change is written through to shared preferences at once, so getStatus in other
     * components sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(PREFS_STATUS_KEY, this.status);
    }
    private void persistStatus(final String key,final PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null){
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the request goes on;
                // every shown caller runs on the worker thread.
                editor.commit();
            }
        }
    }
    // Reads the last status persisted in the shared preferences
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        // With no stored value the result stays UNKNOWN; a stored value must be the exact name of
        // a PlaylistStatus constant for valueOf.
        if((preferences != null)  && preferences.contains(PREFS_STATUS_KEY))
            res = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return res;
    }
    // True if PlaylistManager reports that we're expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        // Reads only the persisted value, so it reflects the last status written under this
        // preferences file, not the live field.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    // True if status is set to "Loading" or "Expanding"
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    // True if status is set to "Saving" or "Expanding".
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    // Request to load a playlist file
    private static final String ACTION_LOAD = getActionPrefix()
            + "action.LOAD";
    /**
     * Public because the result broadcasts also carry the filename under this key.
     */
    public static final String EXTRA_FILENAME = "com.alneRia.PlaylistManager.extra.FILENAME";
    /**
     * Read only for load requests; a value of zero or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alneRia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Creates an intent for action Load with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String file) {
        // Names this service class explicitly, so the intent goes to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio600967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A maximum age of 0 always accepts the loaded playlist
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );
        return intent;
    }

    /**
     * Expand requests read their resource ids, filename and save flag from the extras below.
     */
    private static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.alneRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alneRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Save requests write the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    /**
     * Every request action and broadcast action in this class is built from this prefix, so
     * changing it renames all of them together.
     */
    public static String getActionPrefix() {
        return "com.alneRia.Audio600967.PlaylistManager.";
    }

    private void broadcastLoaded(Playlist playlist, final String filename){
        if(playlist != null){
            final Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_BROADCAST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigns the static field through the instance, making the loaded playlist the one
            // that later expand and save requests use.
            this.currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(msgIntent);
        }
    }
    private void broadcastNotLoaded(final String filename){
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets listeners tell NOT_FOUND, STALE and ERROR_LOADING apart.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msgIntent);
    }
    private void broadcastExpanded(Playlist playlist){
        if(playlist != null){
            final Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_BROADCAST_EXPANDED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            this.currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_PLAYLIST_ID , playlist.id);
            broadcaster.sendBroadcast(msgIntent);
        }
    }
    private void broadcastSaved(final String filename){
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_BROADCAST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msgIntent);
    }
    /**
     * Filename and playlist id are optional; each is added only when non-null, so listeners must
     * allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId){
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msgIntent);
    }
    /**
     * Public so that receivers registered with LocalBroadcastManager can filter on these actions.
     */
    public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID = "com.alneRia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the name of a PlaylistStatus constant, which receivers can turn back into the enum
     * with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.alneRia.PlaylistManager.extra.STATUS";

}
