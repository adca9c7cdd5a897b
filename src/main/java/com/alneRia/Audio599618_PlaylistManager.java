/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. The intent action picks a branch of onHandleIntent. LOAD reads
 * a file through Playlist.PlaylistLoader and stores the result in the static currentPlaylist.
 * EXPAND builds a new playlist from currentPlaylist and string-array resources and can save it,
 * and SAVE writes currentPlaylist to a file. Every state change goes through setStatus, which also
 * writes the status name to shared preferences so the static readStatus helpers can query
 * progress. CANCEL is handled in onStartCommand on the main thread, which flags the running loader
 * or expander.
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

public class Audio599618_PlaylistManager extends IntentService {
	/**
	 * Set by a static method call; the action and broadcast constants below concatenate it, so it
	 * must stay declared above them for static initialization order.
	 */
	private static final String ACTION_PREFIX = 						getActionPrefix();
	private static final String ACTION_LOAD = 								ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = 								ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = 							ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = 							ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = 								"com.alneRia.PlaylistManager.";
	private static final String EXTRA_FILENAME = 							EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 					EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 						EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 						EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 				EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 					EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= 				EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =							EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =								EXTRA_PREFIX + "extra.STATUS";
	
	
	private static final String ACTION_BROADCAST_PREFIX =					ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =			ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =			ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR =					ACTION_BROADCAST_PREFIX + "ERROR";
	
	
	/**
	 * volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND store it, EXPAND and SAVE read
	 * it, and other package classes reach it through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String SHAREDPREFS_PLAYLIST_MANAGER = 			"com.alneRia.Audio599618.PlaylistManager";
	private static final String TAG_STATUS = "STATUS";
	
	/**
	 * Last status set on this instance; error and not-loaded broadcasts send its name, and
	 * onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	public Audio599618_PlaylistManager() {
		super("Audio599618_PlaylistManager");
	}
	
	
	
	public static String getActionPrefix(){
		return("com.alneRia.Audio599618.PlaylistManager.");
	}
	
	
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist(){
		return(currentPlaylist);
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so a write in
		// progress is not interrupted; any other running or pending loader is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)){
			if (loader.isRunning() || loader.isPending()){
				// Tell a running load to stop
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because IntentService runs queued intents
			// one at a time, so a CANCEL queued behind a long load would only be seen after that
			// load finished.
			if (ACTION_CANCEL.equals(action)){
				// The worker checks this flag, also when cancelling arrives
				// before it starts executing.
				cancelled = true;
				if (loader != null) { 
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlist = null;
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename ends the request with ERROR_LOADING before any
				// loader is created.
				if ((filename == null) || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// All three cancellation signals are checked after the load returns; a cancel that
				// arrived mid-load wins over whatever loadPlaylist produced and leaves
				// currentPlaylist unchanged.
				if (cancelled || (((loader != null) && loader.isCancelled()) ||
									((expander != null) && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Tell everybody we got it
							// ...by broadcasting a PLAYLIST_LOADED intent
							final Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio599618_PlaylistManager.currentPlaylist = playlist;
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									Audio599618_PlaylistManager.currentPlaylist.id);
						    broadcaster.sendBroadcast(broadCastIntent);
						}
					} else {
						// No playlist without a cancel: the status that loadPlaylist left is sent
						// in EXTRA_STATUS so receivers can tell why.
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcaster.sendBroadcast(broadCastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off even when requested; a null filename does
				// not, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? 
								false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
				// Expansion starts from the playlist left by an earlier LOAD or by
				// setCurrentPlaylist; with none, playlist stays null and ERROR_EXPANDING is
				// broadcast with no playlist id.
				final Playlist originalPlaylist = Audio599618_PlaylistManager.currentPlaylist;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is built with the original's id and name and is given
							// its title, description, subtitle and extras before the tracks from
							// the four string arrays are added.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
												originalPlaylist.name);
							if (expander != null) {
								final String[] fileArray = res.getStringArray(filesResId);
								final String[] titlesArray = 
										res.getStringArray(titlesResId);
								final String[] descriptionsArray = 
										res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = 
										res.getStringArray(trackTypesResId);
								expander.title = 
										originalPlaylist.title;
								expander.description = originalPlaylist.description;
								expander.subtitle = originalPlaylist.subtitle;
								expander.extras = 
										originalPlaylist.extras;
								playlist = 
										expander.addTracks(fileArray, titlesArray, descriptionsArray, 
														trackTypesArray).build();
							}
						}
					}
				}
				
				// A cancel during addTracks or build is detected through the expander and takes
				// precedence even when a playlist came back.
				if ((originalPlaylist != null) && (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first; then currentPlaylist is replaced by the
					// expanded playlist and the EXPANDED broadcast carries its id.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// ...by broadcasting a PLAYLIST_EXPANDED intent
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio599618_PlaylistManager.currentPlaylist = playlist;
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcaster.sendBroadcast(broadCastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and to SAVED or ERROR_SAVING.
					if (saveAfterExpanding){
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				playlist = Audio599618_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load completed without failure and passed the age check; in
	 * every other case it returns null, and the reason is visible only through status. The loader
	 * is stored in the field so the main thread can cancel it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or timed-out load returns null and leaves the status unchanged; a
				// failed one sets ERROR_LOADING.
				if ((loader != null) && loader.isCancelled() || loader.hasFailed()){
					// Nothing is returned when loading did not complete
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The age is measured from the request time taken before loading. With a max
					// age of 86400000, a timestamp 172800000 ms before now is STALE; a timestamp
					// after now, giving a negative age, is STALE too.
					final long loadedPlaylistAge = (now - loader.timestamp);
					if ((maxAgeMillis > 0) && 
							((loadedPlaylistAge < 0L) || (loadedPlaylistAge > maxAgeMillis))){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on this worker thread before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist, which is the loader onDestroy
	 * spares while the status is SAVING. Success broadcasts PLAYLIST_SAVED and returns early; a
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first and then persisted with commit, which writes synchronously, so a
	 * readStatus right after setStatus returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		persistStatus(TAG_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_PLAYLIST_MANAGER, 
															Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text must be an exact
	 * PlaylistStatus name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt){
		String tag = TAG_STATUS;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(SHAREDPREFS_PLAYLIST_MANAGER, 
															Context.MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains(tag)){
				status = PlaylistStatus.valueOf(prefs.getString(tag, 
	                    PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}
	
	static boolean isExpanding(ContextWrapper ctxt){
		return(readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt){
		PlaylistStatus status = readStatus(ctxt);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt){
		PlaylistStatus status = readStatus(ctxt);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so any file that loads is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctxt, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio599618_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return(intent);
	}
	
	private void broadcastSaved(String filename){
		// Tell everybody we got it
		// ...by broadcasting a PLAYLIST_SAVED intent
		final Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(broadCastIntent);
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when
	 * non-null, so LOAD errors carry the filename and EXPAND errors the playlist id.
	 */
	private void broadcastError(String filename, String playlistId){
		// Report the failure by broadcasting an ERROR intent
		final Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, 
					playlistId);
		}
	    broadcaster.sendBroadcast(broadCastIntent);
	}

}
