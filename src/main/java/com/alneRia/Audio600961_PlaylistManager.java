/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and records progress in a status that is held in
 * memory and also written to shared preferences. A load reads a saved playlist, keeps it only if
 * it is young enough, and makes it the shared current playlist. An expand builds a playlist from
 * four string-array resources on top of the current one and may then save it, while a save writes
 * the current playlist. Cancel requests arrive on the main thread and set flags that the worker
 * checks after its long steps, and static helpers let other components read the persisted status
 * and build load intents.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600961_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.alneRia.Audio600961.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.alneRia.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_FILENAME = "com.alneRia.Audio600961.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Same value as Context.MODE_PRIVATE, so the preferences file belongs to this app alone; the
	 * static readStatus uses it too.
	 */
	private static final int MODE_PRIVATE = 0;

	/**
	 * Static, so it outlives each service instance and is shared through the static accessors; the
	 * load and expand broadcast methods replace it before announcing.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent on the worker thread creates and runs them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not cleared in this class, so once set it makes later load
	 * and expand work in this instance report cancellation.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio600961_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio600961_PlaylistManager() {
		super("Audio600961_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, because the loader field then holds the saving loader;
		// only a pending or running load is switched to CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here on the main thread; everything else
		// runs in onHandleIntent on the worker thread.
		if ((intent != null)) {
			// Checked before super queues the intent, so cancellation takes effect at once instead
			// of waiting behind the task the worker is running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and reaches onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if ((intent != null)) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (!((filename == null) || "".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three cancellation signals discards the result, even when a
					// playlist was read.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						// Broadcast the loaded playlist ...
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Sent when the file was judged stale, was not found or failed to
							// load; the status extra tells which.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so expansion works on this reference even if the
				// current playlist is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing id defaults to 0, which is not a resource id, so callers must
					// supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an explicitly empty filename turns saving off here; a missing filename
					// still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id, name and metadata, so
							// the expanded playlist keeps the same identity.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives mid-expansion turns even a
					// built playlist into CANCELLED_EXPANDING.
					if ((expander == null) || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// broadcastPlaylistExpanded also makes the expanded playlist current,
							// so a later ACTION_SAVE writes this version.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				// A null current playlist or a missing or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand on the main thread.
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before reading, so age is measured from when the load began.
				long millisNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long millisSaved = loader.timestamp;
					final long deltaMillisecs = millisNow - millisSaved;
					// Example: with a max age of 86,400,000 ms, a playlist saved 7,200,000 ms ago
					// is FRESH; one saved 90,000,000 ms ago, or one with a future timestamp
					// (negative delta), is STALE.
					if (maxAgeMillisecs <= 0 || (!(deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, which is why onDestroy skips its loader cancel
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// A rejected argument or a failed write ends here, broadcasting ERROR_SAVING with the
		// filename, which may be null.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each step is written through to preferences with a blocking commit, so the static readers
	 * see the latest step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must match an enum constant
	 * name or valueOf throws.
	 */
	static PlaylistStatus readStatus(final ContextWrapper fromContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = fromContext.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These predicates read the persisted status, so they reflect the last step recorded, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper fromContext) {
		PlaylistStatus status = readStatus(fromContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
		PlaylistStatus status = readStatus(fromContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper fromContext) {
		PlaylistStatus status = readStatus(fromContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check, so a load started this way accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio600961_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	/**
	 * Sets the current playlist before sending, so receivers that call getCurrentPlaylist on this
	 * broadcast find the loaded one; only its id travels in the intent.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		final Intent completeIntent = new Intent();
		completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep the loaded playlist as the current one.
		Audio600961_PlaylistManager.setCurrentPlaylist(playlist);
		// Broadcast that the playlist is loaded:
		completeIntent.putExtra(EXTRA_FILENAME, filename);
		completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(completeIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent completeIntent = new Intent();
		completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio600961_PlaylistManager.setCurrentPlaylist(playlist);
		completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(completeIntent);
	}

	private void broadcastSaved(String filename) {
		final Intent completeIntent = new Intent();
		completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(completeIntent);
	}

	/**
	 * Carries the status name so receivers can tell which stage failed; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
