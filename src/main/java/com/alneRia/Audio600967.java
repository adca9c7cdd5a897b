/*
 * Shows an audio playlist in a RecyclerView, with play, pause, previous and next buttons, shuffle
 * and repeat toggles, a seek bar and a context menu on each track. The activity binds to
 * AudioService for playback and to AudioCacheService for downloads in onStart, and unbinds both in
 * onStop. It listens for local broadcasts from the audio service, the ringtone service and
 * Audio600967_PlaylistManager. onCreate builds the playlist from resource arrays, unless
 * Playlist.fromResources reports it expandable; in that case the manager loads or expands it and
 * broadcasts the result, and the receiver adopts it, syncs it into the service and refreshes the
 * adapter. A background CacheStateTask brings each item's cache entry in line with the files on
 * disk and with what the service is playing.
 */
package com.alneRia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button, and as both the row-click and
 * context-menu listener of the PlaylistAdapter it creates. onClick, onItemClick and
 * onCreateContextMenu all route their work through the same playTrack and service-intent paths.
 */
public class Audio600967
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one instance is shared by every instance of this activity; isParentReachable
	 * passes it the activity and a fixed key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;
	/**
	 * Holds the last swatch color received in onToolbarSwatchReady, which is painted onto the
	 * control bar.
	 */
	private int backgroundColor;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation, and updatePlaybackUi
	 * and the state receiver compare it with the no_track string to decide whether the title must
	 * be replaced.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy but not on disconnect. Most call sites
	 * test it for null first, because user actions can arrive before the bind completes.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private PendingOperation pendingOperation;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is true only after onServiceConnected; bindRequested is set as soon as
	 * bindService is called. onStop unbinds when either is set, so a bind that is still pending is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The activity's current playlist. It is replaced by the service's instance when the two match
	 * on connect, and by the manager's instance when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one reconciliation task exists. It stays non-null after finishing, so within one
	 * start/stop cycle startCacheStateTask runs it only once; onStop cancels it and clears it.
	 */
	private CacheStateTask cacheStateTask;
	private View trackInfoView;
	/**
	 * Track info dialog state. These fields are written by fetchTrackInfo, read by
	 * updateTrackInfoViews, and saved and restored so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;
	LoadTask trackInfoTask;
	/**
	 * Compared with a live item's URI in isNewTrackInfo: an equal URI skips the network fetch. It
	 * is restored from the bundle key LastBad7Html and saved under the same key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand,
	 * rather than one built on the spot. It decides whether onRestart, onStop and the refresh
	 * action talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the adapter is refreshed, and the
	 * flag is then cleared.
	 */
	private boolean startPlaybackPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshButton request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is only true for expandable playlists, and is
	 * saved so it survives recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppColors. The share actions use it
	 * to name the fallback text.
	 */
	int themeColorIndex = -1;
	
	/**
	 * Pending permission request, with -1 meaning none. The code (1 ringtone, 2 notification, 3
	 * alarm) doubles as the runtime-permission request code, and the index is the track to apply
	 * it to. Every grant, denial, cancel or completion resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	private AudioCacheService cacheService;
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the fixed key "material".
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.alneRia.R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.alneRia.R.string.Audio600967_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected void setContentView()
	{
		// The audio_main layout must hold the recycler, the music_controls stub, the seek bar and
		// contentAdLayout, since onCreate and updatePlaybackUi look them up by id.
		setContentView(com.alneRia.R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass onCreate runs first so that setContentView has inflated audio_main before
		// any findViewById below.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.alneRia.R.string.Audio600967_activity_title);
		
		boolean showingTrackInfoRestored = false;
		
		// The control bar is inflated from a stub. NO_ID leaves the inflated root's own id in
		// place instead of giving it the stub's id. If inflation yields nothing, the stub is
		// hidden so it takes no space.
		ViewStub stub = (ViewStub)findViewById(com.alneRia.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.alneRia.R.layout.music_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View musicPlayerControls = stub.inflate();
			if (musicPlayerControls == null) {
				stub.setVisibility(android.view.View.GONE);
			}
		}
		
		// Each control that exists gets this activity as its click listener, and onClick tells
		// them apart by view id. Buttons missing from the layout are skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.alneRia.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.alneRia.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton)findViewById(com.alneRia.R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)findViewById(com.alneRia.R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		// Shuffle and repeat buttons are clickable too
		final ImageButton indicatorShuffle = (ImageButton)findViewById(com.alneRia.R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		final ImageButton indicatorRepeat = (ImageButton)findViewById(com.alneRia.R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		
		// The recycler gets a vertical linear layout. saveListPosition and restoreListPosition
		// work through this same layoutManager.
		recyclerView = (RecyclerView)findViewById(com.alneRia.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only while still -1, so a value already set is kept.
		if (themeColorIndex == -1) {
			themeColorIndex = AppColors.getId(this);
		}
		
		// Restores the track info dialog, refresh spinner and title state written by
		// onSaveInstanceState. The keys must match those used there exactly.
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoRestored = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.showingTrackInfo = showingTrackInfo;
			// A parcelled item means a track info load was in progress at save time. It counts as
			// showing track info, so the playlist load below passes a maximum age of 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once so the control bar is not blank before the service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// AutoPlayTrack asks for a track to start playing; -1 means none. The request is consumed
		// in onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and
		// a service.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist. Expandability is recomputed only on a fresh create,
		// since a restored bundle already carries it.
		if (Audio600967_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load or expand in progress
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.fromResources(this,
					com.alneRia.R.array.Audio600967_track_types,
					com.alneRia.R.array.Audio600967_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio600967_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		} else {
			// With the manager idle, an expandable playlist is loaded through the manager. Any
			// other playlist is built here synchronously.
			playlistExpandable = Playlist.fromResources(this,
				com.alneRia.R.array.Audio600967_track_types,
				com.alneRia.R.array.Audio600967_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxExpandAgeMsec;
				// While track info is on screen or being restored, the manager is sent a maximum
				// age of 0 instead of one day.
				if (showingTrackInfo || showingTrackInfoRestored) {
					maxExpandAgeMsec = 0;
				} else {
					// One day, sent as the manager's MAX_AGE_MILLISECS.
					maxExpandAgeMsec = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxExpandAgeMsec);
			} else {
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio600967/playlist_3";
				pe = pe.withResources(this,
						com.alneRia.R.array.Audio600967_track_files,
						com.alneRia.R.array.Audio600967_track_titles,
						com.alneRia.R.array.Audio600967_track_descriptions,
						com.alneRia.R.array.Audio600967_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.playOrder = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerName = getClass().getName();
				playlist = pe.build();
				refreshPlaylistAdapter();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.alneRia.R.id.contentAdLayout);
		AdLoader.loadInto(this, contentAdLayout);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display's current rotation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyColors to take its color from the toolbar theme, since no swatch has
		// arrived yet.
		applyColors(-1);
	}
	
	/**
	 * Computes activeColor and inactiveColor and tints every control with them. A swatchColor of
	 * -1 means "use the toolbar theme's color"; if the theme attribute resolves to 0, activeColor
	 * keeps its previous value. inactiveColor is the theme blended with activeColor and is used
	 * only for the shuffle and repeat indicators, which updateShuffleIndicator and
	 * updateRepeatIndicator later recolor by mode.
	 */
	private void applyColors(int swatchColor)
	{
		int toolbarTheme;
		
		if (swatchColor == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, com.alneRia.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, com.alneRia.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.blend(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
		}
		
		final ImageView playImage = (ImageView)findViewById(com.alneRia.R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(com.alneRia.R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView)findViewById(com.alneRia.R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		final TextView currentTimeText = (TextView)findViewById(com.alneRia.R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		final ImageView prevImage = (ImageView)findViewById(com.alneRia.R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(com.alneRia.R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorShuffle = (ImageView)findViewById(com.alneRia.R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorRepeat = (ImageView)findViewById(com.alneRia.R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView)findViewById(com.alneRia.R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
	{
		// -1 means no swatch, and the control bar keeps its background. The title color is still
		// passed on, and if it is -1 too, applyColors falls back to the theme.
		if (swatchColor != -1) {
			backgroundColor = swatchColor;
			LinearLayout controlbar = (LinearLayout)findViewById(com.alneRia.R.id.music_controls);
			if (controlbar != null) {
				controlbar.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(swatchTitleColor);
	}
	
	private static String getEventName()
	{
		// Always yields "audio_event", since "Audio" lowercases to "audio".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Bridges the bound AudioService into the activity. On connect it reconciles the two
	 * playlists, replays any pending auto-play request and syncs the indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The service object comes through the binder's reference and may be null, so the
			// steps below check audioService before using it.
			audioService = (AudioService)((ServiceBinder)iBinder).reference.get();
			serviceBound = true;
			
			// Refreshes the controls first so they reflect whatever the service is already doing
			// before any new play request.
			updatePlaybackUi();
			
			if (audioService != null) {
				// A service paused on this same playlist makes the elapsed time blink, as the
				// Paused broadcast would.
				if (isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			
			// If the service holds a non-empty playlist that matches ours, its instance is adopted
			// so that the current index and state come from the service, and the adapter switches
			// to it. If the service's playlist is null or empty, it is given ours. A non-empty
			// playlist that does not match is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						
						// preferredIndex and auto-play are reset before any play request so the
						// service starts exactly the index the activity sends.
						audioService.preferredIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					
					audioService.preferredIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play index from the intent wins over a pending start at track
				// 0. Both are cleared so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			
			// The indicators are redrawn after the playlist swap because getShuffleMode and
			// getRepeatMode may fall back to the new playlist's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Bridges the bound AudioCacheService. On connect it selects the shared cache file and merges
	 * this activity's own cache file into it before any reconciliation reads the entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).reference.get();
			cacheServiceBound = true;
			
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio600967_cache.dat");
			
			// The reconciliation needs both the cache service and a playlist. If the playlist is
			// not ready yet, refreshPlaylistAdapter starts the task later.
			startCacheStateTask();
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			// A pending cache operation is dropped with the connection.
			pendingOperation = null;
		}
	};
	
	@Override
	public void onStart()
	{
		// onStart binds both services and registers the three local receivers. Each registration
		// is guarded by a null field, so a second onStart without an onStop does not register
		// twice; onStop unregisters them and sets them back to null.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action. The bind flags cover both the connected state and a bind
		// still in flight, so only one bind is issued.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.alneRia.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.alneRia.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// These are the service events the controls react to; AudioServiceReceiver ignores
			// them unless the service holds this activity's playlist.
			IntentFilter inf = new IntentFilter("com.alneRia.broadcast.STATE_CHANGED");
			inf.addAction("com.alneRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			inf.addAction("com.alneRia.broadcast.POSITION_CHANGED");
			inf.addAction("com.alneRia.broadcast.TRACK_CHANGED");
			inf.addAction("com.alneRia.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, inf);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter inf = new IntentFilter("com.alneRia.SetRingtoneService.RINGTONE_SET");
			inf.addAction("com.alneRia.SetRingtoneService.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, inf);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter inf = new IntentFilter("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			inf.addAction("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			inf.addAction("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_SAVED");
			inf.addAction("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			inf.addAction("com.alneRia.Audio600967.PlaylistManager.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, inf);
			}
		}
		
		// Update play/pause UI at activity start
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only manager-backed playlists are refreshed here. If the manager's last step was an
		// expand, the expand runs again; if it was a save, the saved file is reloaded with a
		// maximum age of one day.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio600967_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is stored on every pause so restoreListPosition can return to it
		// after recreation or a playlist swap.
		saveListPosition();
		
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the pause is
		// part of a configuration change.
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Fills the ad container again when the superclass signals a delayed load.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.alneRia.R.id.contentAdLayout);
		AdLoader.loadInto(this, contentAdLayout);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// onStop saves the playlist, stops the reconciliation task, unbinds both services and
		// unregisters all receivers, so none of them outlive the visible period.
		if (playlistExpandable) {
			// Don't save while the playlist manager is saving or expanding
			if (!Audio600967_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind still in flight, which is why bindRequested is checked
			// along with serviceBound.
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so updatePlaybackUi and setTrackTitle look them up again on
		// the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels an unfinished track info load so its callback does not post into a destroyed
		// activity. The service reference is dropped and the blink timer stopped before the
		// superclass tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item is parcelled only while a load is running; its presence is what onCreate treats
		// as "info dialog in progress".
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up. Otherwise no offset is
		// written, and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.alneRia.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it once done. The
	 * manager's current playlist is set to a fresh instance carrying this key, the modes and the
	 * owner, without the arrays, which travel as extras instead. The result arrives as a
	 * PLAYLIST_EXPANDED broadcast, and the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.alneRia.Audio600967.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio600967_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio600967/playlist_3";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.playOrder = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerName = getClass().getName();
		Audio600967_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.alneRia.PlaylistManager.extra.FILES_RES_ID", com.alneRia.R.array.Audio600967_track_files);
		intent.putExtra("com.alneRia.PlaylistManager.extra.TITLES_RES_ID", com.alneRia.R.array.Audio600967_track_titles);
		intent.putExtra("com.alneRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.alneRia.R.array.Audio600967_track_descriptions);
		intent.putExtra("com.alneRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.alneRia.R.array.Audio600967_track_types);
		intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", "Audio600967_playlist.json");
		intent.putExtra("com.alneRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}
	
	/**
	 * Points the adapter at the current playlist, creating the adapter the first time, then
	 * restores the scroll position and starts cache reconciliation. A pending auto-play request
	 * runs only if the service is stopped, or paused on a different playlist, so a session already
	 * running on this playlist is not restarted. With no service yet, the request stays pending
	 * for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.alneRia.R.layout.audio_list_row_audio600967));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheStateTask();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean ofServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ofServicePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				// The intent's index is consumed even when playback was not started, so it fires
				// at most once.
				autoPlayTrackIndex = -1;
			} else if (startPlaybackPending) {
				boolean ofServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ofServicePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, startPlaybackPending must not be touched.
				return;
			}
			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		
		playTrack(trackIndex);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local playlist's cursor, hands the playlist to the service and starts the play
	 * action for trackIndex. Nothing is sent unless the adapter has an item at that index and the
	 * service is connected. If the bind has since dropped, the same intent is used to bind again;
	 * otherwise the controls are refreshed at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = pa != null ? (AudioItem)pa.getItem(trackIndex) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.preferredIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alneRia.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Cleared so the next setTrackTitle looks the title view up again.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	private SharedPreferences getAudioPreferences()
	{
		// Stores REPEAT_MODE and PLAYLIST_MODE under a fixed file name. The list position uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.alneRia.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it.
	 * commit writes synchronously, so the next getRepeatMode already sees it. A non-empty message
	 * is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Applies the play order to both playlists. The local one is reshuffled on every switch to
	 * SHUFFLE. The service's playlist is reshuffled only when hasSameOrder says its order differs
	 * from the local one, so a shared order is not scrambled a second time. The mode is then
	 * persisted and toasted like the repeat mode.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String message)
	{
		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist sp = audioService != null ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				boolean sourcePlaylistIsInService = playlist != null ? sp.hasSameOrder(playlist) : false;
				if (!sourcePlaylistIsInService) {
					sp.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference wins. Because getSavedRepeatMode defaults to OFF, the fallbacks to
		// the playlist, then the service, then OFF are reached only when no preferences object is
		// returned.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	private Playlist.PlayOrder getShuffleMode()
	{
		// Same order as getRepeatMode: saved preference first, then the playlist, the service, and
		// SEQUENTIAL.
		Playlist.PlayOrder mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else {
				if (audioService != null) {
					mode = audioService.getPlayOrder();
				} else {
					mode = Playlist.PlayOrder.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}
		return repeatMode;
	}
	
	private Playlist.PlayOrder getSavedShuffleMode()
	{
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlayOrder
			// constant.
			shuffleMode = Playlist.PlayOrder.valueOf(stringValue);
		}
		return shuffleMode;
	}
	
	private void restoreListPosition()
	{
		// Reads listIndex from the activity's private preferences, defaulting to the top row.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition()
	{
		int index = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
		} else {
			return;
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				// Player state and current track are stored alongside the scroll index.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.currentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is pinned to the toolbar when visible and removed otherwise. Refresh is kept only
		// when needRefreshAction is set, and its item is kept in refreshMenuItem so
		// showRefreshButton can expand it. A spinner requested before the menu existed is started
		// now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.alneRia.R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(com.alneRia.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(com.alneRia.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.alneRia.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.alneRia.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.alneRia.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * saved modes, even after the indicator buttons changed them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the shuffle and repeat menu options
		MenuItem shuffleMenuItem = menu.findItem(com.alneRia.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int checkedItemId = com.alneRia.R.id.shuffle_mode_off;
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
					checkedItemId = com.alneRia.R.id.shuffle_mode_off;
				} else {
					checkedItemId = com.alneRia.R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleSubMenu.findItem(checkedItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(com.alneRia.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int checkedItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Unknown repeat values fall to the OFF entry through the shared default label.
				switch (repeatMode) {
					case OFF:
					default:
						checkedItemId = com.alneRia.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemId = com.alneRia.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = com.alneRia.R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(checkedItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// handled picks between this method and the superclass. The shuffle cases leave it false,
		// so those items also reach the superclass; repeat changes count as handled only when a
		// playlist exists.
		switch (item.getItemId()) {
			case com.alneRia.R.id.refresh:
				{
					// The scroll position is saved first because the expand replaces the playlist
					// and refreshPlaylistAdapter restores from it.
					saveListPosition();
					
					expandPlaylist();
					
					getEventName();
					getActivityTitleForAnalytics();
					
					handled = true;
				}
				break;
			case com.alneRia.R.id.goto_current_track:
				Toast.makeText(this, com.alneRia.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.alneRia.R.id.share:
				{
					String nowPlaying = "";
					// The share text prefers the service's track: its title, unless it equals the
					// no_track string, plus the URI when the item allows it. Without a service
					// track it uses the local playlist's current item. An empty result falls back
					// to a text naming the theme color.
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(com.alneRia.R.string.no_track))) {
							nowPlaying = getString(com.alneRia.R.string.listening_to, title);
						}
						AudioItem track = audioService.getCurrentItem();
						if (track != null && track.showUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += track.uri;
						}
					} else if (playlist != null && playlist.currentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.currentItem());
					}
					if (nowPlaying.length() == 0) {
						nowPlaying = getString(com.alneRia.R.string.listening_to,
								AppColors.getName(this, themeColorIndex));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(shareIntent);
					handled = true;
				}
				break;
			case com.alneRia.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case com.alneRia.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case com.alneRia.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			case com.alneRia.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.alneRia.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.alneRia.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service holds a playlist that matches ours, whatever its playback state;
	 * most UI updates are gated on it.
	 */
	private boolean isServicePlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * -1 means no pending auto-play; see onCreate and refreshPlaylistAdapter for how it is
	 * consumed.
	 */
	private int autoPlayTrackIndex = -1;
	private int lastRotation = -1;
	
	/**
	 * The group id of each entry encodes the action and its item id carries the track index, which
	 * onContextItemSelected decodes. An invalid index adds no entries at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(itemIndex)) {
			return;
		}
		
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, com.alneRia.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.alneRia.R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with a phone type.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, itemIndex, 0, com.alneRia.R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemIndex, 0, com.alneRia.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, itemIndex, 0, com.alneRia.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemIndex, 0, com.alneRia.R.string.audio_context_menu_share);
		}
		// The cache and playback entries are offered when their handlers can act on them.
		if (item != null && item.isRemote() && !item.source.isLive()) {
			menu.add(12, itemIndex, 0, com.alneRia.R.string.audio_context_menu_download);
			menu.add(11, itemIndex, 0, com.alneRia.R.string.audio_context_menu_download_and_play);
		}
		if (item != null && cacheService != null) {
			menu.add(13, itemIndex, 0, com.alneRia.R.string.audio_context_menu_download_cancel);
		}
		menu.add(14, itemIndex, 0, com.alneRia.R.string.audio_context_menu_play);
		menu.add(15, itemIndex, 0, com.alneRia.R.string.audio_context_menu_resume);
		// Pause and stop are offered only for the row the service is currently on within this
		// playlist.
		boolean playingThisTrack = audioService != null
				&& playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(itemIndex);
		if (playingThisTrack) {
			menu.add(16, itemIndex, 0, com.alneRia.R.string.audio_context_menu_pause);
			menu.add(17, itemIndex, 0, com.alneRia.R.string.audio_context_menu_stop);
		}
		// Reset progress needs either that row, or both services so the stored progress can be
		// cleared.
		if (playingThisTrack || (audioService != null && cacheService != null)) {
			menu.add(18, itemIndex, 0, com.alneRia.R.string.audio_context_menu_reset_progress);
		}
		if (item != null) {
			menu.add(19, itemIndex, 0, com.alneRia.R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		boolean handled = true;
		// The item id is the track index set in onCreateContextMenu; -1 marks an entry not built
		// there, which goes straight to the superclass.
		final int itemIndex = contextItem.getItemId();
		
		if (itemIndex == -1) {
			return super.onContextItemSelected(contextItem);
		}
		
		AudioItem selectedItem;
		switch (contextItem.getGroupId()) {
			// Sound cases first need the system write-settings grant, then storage permission. The
			// case number (1, 2 or 3) is passed along and later mapped to a RingtoneManager type.
			case 1: // Set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(1, itemIndex);
					} else {
						requestWriteSettingsAndSet(1, itemIndex);
					}
				}
				break;
			case 2: // Set notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(2, itemIndex);
					} else {
						requestWriteSettingsAndSet(2, itemIndex);
					}
				}
				break;
			case 3: // Set alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionAndSet(3, itemIndex);
					} else {
						requestWriteSettingsAndSet(3, itemIndex);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(itemIndex);	
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(com.alneRia.R.string.listening_to,
									AppColors.getName(this, themeColorIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, com.alneRia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.alneRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// The service's PLAY intent is wrapped in a PendingIntent that the cache service fires
			// when the download ends, so playback starts afterwards. A second PendingIntent for
			// reloading the playlist file is packed into it. IdGenerator supplies distinct request
			// codes so the two PendingIntents are not merged with earlier ones that have equal
			// intents.
			case 11: // Download and play when done
				if (playlist != null) {
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isRemote()) {
						if (!selectedItem.source.isLive()) {
							int handlerId = IdGenerator.next();
							Playlist deferredPlaylist = playlist;
							AudioItem deferredTrack = selectedItem;
							String deferredTrackTitle = selectedItem.title;
							final int deferredTrackIndex = itemIndex;
							
							Intent serviceIntent = new Intent("com.alneRia.audio.action.PLAY",
								null, this, AudioService.class);
							serviceIntent.putExtra("com.alneRia.extra.TRACK_INDEX", deferredTrackIndex);
							serviceIntent.putExtra("com.alneRia.extra.PLAYER_TYPE", 0);
							if (deferredPlaylist != null) {
								serviceIntent.putExtra("com.alneRia.extra.PLAYLIST_ID", deferredPlaylist.id);
							}
							serviceIntent.putExtra("com.alneRia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio600967_PlaylistManager.getActionPrefix());
							if (deferredTrackTitle != null && !deferredTrackTitle.isEmpty()) {
								serviceIntent.putExtra("com.alneRia.extra.TITLE", deferredTrackTitle);
							}
							Intent loadIntent = Audio600967_PlaylistManager.createLoadIntent(this, "Audio600967_playlist.json");
							serviceIntent.putExtra("com.alneRia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent onDownloadIntent = PendingIntent.getService(this, handlerId, serviceIntent, 0);
							if (onDownloadIntent != null) {
								// A bound cache service takes the request directly; otherwise the
								// same request goes out as a DOWNLOAD intent carrying the autoplay
								// PendingIntent.
								if (cacheService != null) {
									cacheService.downloadFile(deferredTrack.uri, false, true, onDownloadIntent);
								} else {
									Intent cacheServiceIntent = new Intent("com.alneRia.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.alneRia.extra.FROM_URI", deferredTrack.uri);
									cacheServiceIntent.putExtra("com.alneRia.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.alneRia.extra.AUTOPLAY_INTENT", onDownloadIntent);
									this.startService(cacheServiceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, com.alneRia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues the file without auto-play, by direct call when bound, or by intent when not.
			case 12: // Queue download in cache
				if (playlist != null) {
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isRemote()) {
						if (!selectedItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.alneRia.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.alneRia.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.alneRia.extra.AUTOPLAY", false);
								this.startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Both play entries take the same path through playTrack.
			case 14: // Play track
				playTrack(itemIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play track
				playTrack(itemIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only if the service is still on this row; the menu could have
			// been opened before the track changed.
			case 16: // Pause the current track
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(itemIndex)) {
						audioService.preferredIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			case 17: // Stop the current track
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(itemIndex)) {
						audioService.preferredIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Resetting the playing track also seeks the service to 0. Either way the stored
			// progress is cleared through indexOfFile, and the adapter redraws so the row's
			// progress display updates.
			case 18: // Reset playback position
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(itemIndex);
					
					if (playingThisTrack) {
						audioService.preferredIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.indexOfFile(itemIndex), 0);
						}
						progressReset = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.indexOfFile(itemIndex), 0);
							progressReset = true;
						}
					}
					if (progressReset) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service, or sends a DELETE intent when it is not
			// bound.
			case 19: // Delete cached file
				if (playlist != null) {
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.alneRia.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.alneRia.extra.FROM_URI", selectedItem.uri);
							this.startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onContextItemSelected(contextItem);
	}
	
	/**
	 * Remembers the type and track, then makes sure storage permission is granted. If the user
	 * must be told why, a confirm dialog asks first; otherwise the request goes straight out with
	 * the type as its request code, and onRequestPermissionsResult finishes the job. With
	 * permission already granted, the sound is set at once and the pending state cleared.
	 */
	private void requestPermissionAndSet(int type, int index)
	{
		permissionRequestCode = type;
		permissionTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(com.alneRia.R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both buttons (see showConfirmDialog), so which
						// tells them apart; any answer but OK forgets the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio600967.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(message, positiveButtonListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		
		switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * Builds an OK/Cancel dialog whose two buttons share one click listener. The cancel listener
	 * covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positiveButtonListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveButtonListener)
			.setNegativeButton(android.R.string.cancel, positiveButtonListener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types passed in requestPermissionAndSet. An empty
		// grantResults, as with an interrupted request, counts as a denial. The pending state is
		// cleared for every code, including ones handed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * Opens the system write-settings screen for this package after a confirm dialog. Request code
	 * 50 brings the user back to onActivityResult, which checks the grant again and continues with
	 * the storage permission step.
	 */
	private void requestWriteSettingsAndSet(int type, int index)
	{
		permissionRequestCode = type;
		permissionTrackIndex = index;
		String message = getString(com.alneRia.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alneRia"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(message, positiveButtonListener, cancelListener);
	}
	
	@SuppressWarnings("deprecation")
	private boolean canWriteSettings()
	{
		// Before Android M the write-settings grant did not exist, so it is treated as held.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Callback with a finished load's result. The task and item are cleared first so a cancel from
	 * the progress dialog finds nothing to cancel. The UI work is posted to the handler, which was
	 * created on the main thread.
	 */
	void fetchTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					String lineFeed = System.getProperty("line.separator");
					// The result is compared to LoadResult.empty() by reference. With a
					// description, the title reads title, two line separators, then the
					// description. The stats block lists online status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (result != null && result != LoadResult.empty()) {
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineFeed + lineFeed + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = new StringBuilder()
							.append(getString(result.online != 0 ?
									com.alneRia.R.string.metadata_status_online :
									com.alneRia.R.string.metadata_status_offline))
							.append(lineFeed)
							.append(getString(com.alneRia.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
							.append(lineFeed)
							.append(getString(com.alneRia.R.string.metadata_peak_listeners, result.peakListeners))
							.append(lineFeed)
							.append(getString(com.alneRia.R.string.metadata_max_listeners, result.maxListeners))
							.append(lineFeed)
							.append(getString(com.alneRia.R.string.metadata_bitrate, result.bitrate))
							.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so updateTrackInfoViews hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new track's info opens at the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	private boolean isNewTrackInfo(String uri)
	{
		// A null URI counts as not new; otherwise any URI that differs from lastBadHtml is new.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// Dialog 2 inflates a fresh trackInfoView each time it is created, and both OK and cancel
		// clear showingTrackInfo. Dialog 3's cancel stops the running load and removes the dialog,
		// so the next showDialog(3) builds it anew and onPrepareDialog starts a new load.
		switch (id) {
			case 2: // Track info available
				{
					AlertDialog.Builder builder;
					
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(com.alneRia.R.layout.audio_track_info, null);
					
					builder = new AlertDialog.Builder(this)
						.setTitle(com.alneRia.R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
					dialog = builder.create();
				}
				break;
			case 3: // Getting track info
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(com.alneRia.R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					dialog = progressDialog;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs every time a dialog is shown, including when the framework restores it after
		// recreation. Dialog 2 refills its views from the fields; dialog 3 starts loading
		// trackInfoItem, so a restored progress dialog restarts its load.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			loadTrackInfo();
		}
	}
	
	void clearTrackInfo()
	{
		// Blanks every text field so the info dialog shows only the no-title fallback.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}
	
	/**
	 * A new track's info opens at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Fills the info dialog's views from the track info fields.
	 */
	void updateTrackInfoViews()
	{
		TextView textView;
		
		if (trackInfoView != null) {
			// Each optional section (artist, album, year, stream stats, description) is shown with
			// its heading and divider only when its text is non-empty, and hidden entirely
			// otherwise. The title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(com.alneRia.R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(com.alneRia.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.alneRia.R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.alneRia.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.alneRia.R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.alneRia.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.alneRia.R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.alneRia.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.alneRia.R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.alneRia.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.alneRia.R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(com.alneRia.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.alneRia.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout. Before layout the
							// content height is not known, and scrollTo would clamp to 0.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Restore the saved scroll position
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the pending item's info in the background while the progress dialog shows.
	 */
	private void loadTrackInfo()
	{
		// No item to load, for example when the dialog is restored after a cancel. The dialog
		// is removed, with the error toast, on a later message instead of inside prepare.
		if (trackInfoItem == null) {
			if (handler != null) {
				handler.post(new ShowTrackInfoErrorRunnable(this));
			}
			return;
		}
		final AudioItem item = trackInfoItem;
		// Live items are fetched over the network only when the URI differs from lastBadHtml.
		// Otherwise the title is shown alone.
		if (item.source.isLive()) {
			if (isNewTrackInfo(item.uri)) {
				trackInfoItem = item;
				
				MetadataFetchTask task = new MetadataFetchTask(new TrackFetchCallback(this, item));
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
			} else {
				trackInfoItem = null;
				handler.post(new ShowBasicInfoRunnable(this, item));
			}
		} else {
			// Asset items are opened through a file descriptor, with the playlist folder joined in
			// front. Folder "sounds" with URI "a.mp3" gives "sounds/a.mp3", while a null or empty
			// folder uses the URI alone. A failed open clears the task and item and shows the
			// error. Other non-live items are read from the cache by URI.
			trackInfoItem = item;
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
				trackInfoTask = task;
				try {
					String itemUriString = item.uri;
					String folderUriString = playlist.folder;
					String assetUriString = folderUriString == null || "".equals(folderUriString) ?
							itemUriString :
							folderUriString + "/" + itemUriString;
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUriString)});
				} catch (IOException ioe) {
					ioe.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new ShowTrackInfoErrorRunnable(this));
					}
				}
			} else {
				CacheInfoTask task = new CacheInfoTask(new TrackInfoLoadedCallback(this, item));
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only 50, the write-settings screen, is handled. If the grant now holds and a request is
		// pending, it continues with the storage step; otherwise the request is forgotten.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestPermissionAndSet(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
		// false.
		return tm == null || tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private String getSoundTypeName(int soundType)
	{
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.alneRia.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.alneRia.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(com.alneRia.R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by the context menu are valid.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
	}
	
	private void setAsSound(int itemIndex, int soundType)
	{
		// Each failed check shows its own toast: no mounted external storage, no playlist, bad
		// index, a live stream, or a ringtone on a device without phone service. Otherwise the
		// item, folder and type go to SetRingtoneService, whose outcome comes back as a broadcast
		// to SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					boolean live = item.source.isLive();
					if (!live) {
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, com.alneRia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alneRia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.alneRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alneRia.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(com.alneRia.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.alneRia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.alneRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.alneRia.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		
		// Appends artist, album and year in parentheses, separated by commas, skipping the empty
		// ones: title "Song" with artist "A" and album "B" becomes "Song (A, B)". The URI follows
		// after a space when the item allows it. Without a title only the URI is used, and the
		// text is finally formatted into listening_to.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.showUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(com.alneRia.R.string.listening_to, nowPlayingText);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int viewId = v.getId();

		// Play sends the local cursor's index, or 0 with no playlist. Previous and next go to the
		// service only when it holds this playlist; otherwise they just move the local cursor and
		// redraw the list, without starting playback.
		if (viewId == com.alneRia.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.preferredIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alneRia.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.alneRia.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == com.alneRia.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == com.alneRia.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == com.alneRia.R.id.prev) {
			if (isServicePlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.alneRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == com.alneRia.R.id.next) {
			if (isServicePlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.alneRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == com.alneRia.R.id.indicator_shuffle) {
			// Shuffle toggles between the two orders; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF. Each step toasts the new state.
			if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
				String message = getString(com.alneRia.R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, message);
			} else {
				String message = getString(com.alneRia.R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, message);
			}
		} else if (viewId == com.alneRia.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String message;
			switch (repeatMode) {
				case OFF:
					message = getString(com.alneRia.R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(com.alneRia.R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(com.alneRia.R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
	}
	
	private void showRefreshButton()
	{
		// Expanding the refresh item's action view shows the spinner. Without the item yet, the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels a spinner request that arrived before the menu existed.
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference. A
		// layout without one skips the whole update.
		seekBar = (SeekBar)findViewById(com.alneRia.R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// While the service holds this playlist, the bar's range is the track duration and a
		// position of -1 shows as 0:00. A new seek listener replaces the old one on each call. In
		// any other case every control is reset to the "no track" state and the list redrawn.
		if (audioService != null && isServicePlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when the view is not cached yet or no
				// real title is showing, so a now-playing text from a broadcast is not
				// overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(com.alneRia.R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					setTotalTimeText(TimeFormatter.format(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the one-second progress loop; progressUpdater posts itself again for
					// as long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only when the service is on this playlist; the
					// time label follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isServicePlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.alneRia.R.string.no_track));
			stopBlink();
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxExpandAgeMsec)
	{
		Intent intent = new Intent("com.alneRia.Audio600967.PlaylistManager.action.LOAD",
			null, this, Audio600967_PlaylistManager.class);
		intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", "Audio600967_playlist.json");
		intent.putExtra("com.alneRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandAgeMsec);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.alneRia.Audio600967.PlaylistManager.action.SAVE",
			null, this, Audio600967_PlaylistManager.class);
		intent.putExtra("com.alneRia.PlaylistManager.extra.FILENAME", "Audio600967_playlist.json");
		// The manager saves its static current playlist, so it is set before the service starts.
		Audio600967_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only if playing and the service holds this playlist; exactly one of the two
		// buttons is visible.
		playing = playing && isServicePlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.alneRia.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.alneRia.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.PlayOrder shuffle)
	{
		ImageButton indicator = (ImageButton)findViewById(com.alneRia.R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only recolors and keeps the current drawable; SEQUENTIAL and unknown values
			// reset the drawable and use the inactive color.
			switch (shuffle) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(com.alneRia.R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN); // inactive
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView indicator = (ImageView)findViewById(com.alneRia.R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
			// repeat icon, told apart by color.
			switch (repeat) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(com.alneRia.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(com.alneRia.R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(com.alneRia.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.alneRia.R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so quick toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = activeColor;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the context menu and
	 * their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	private void setTotalTimeText(String time)
	{
		// The text views are looked up once and cached; a missing view makes the setter a no-op.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.alneRia.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.alneRia.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is recorded even when the view is missing, so it can still be saved and
		// compared.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.alneRia.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private boolean indicatorVisible = false;
	// Toggles the current time text to make it blink
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (indicatorVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				indicatorVisible = !indicatorVisible;
			}
		}
	});
	
	private void stopBlink()
	{
		// Needs currentTimeView to have been looked up; the label is left visible after stopping.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}
	
	private boolean cachedFileExists(String fileName)
	{
		// The cache service maps the file name to a path, and only a file that exists there
		// counts.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist differs from the local one and matches the new one, the
		// service's current track is found in the new playlist. sp's current index is reused when
		// it still points at the service's item, for example index 3 stays 3. Otherwise the item
		// is searched for, then its URI. The service's state is copied, and the service then gets
		// the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.verify();
				if (!sp.sameAs(playlist)) {
					if (!sp.matches(newPlaylist)) {
						return;
					}
					int positionInPlaylist = sp.currentIndex();
					if (positionInPlaylist == -1 || !AudioItem.isSame(sp.getItem(positionInPlaylist), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							// Match by item first, then by URI
							positionInPlaylist = newPlaylist.indexOf(track);
							if (positionInPlaylist == -1) {
								positionInPlaylist = newPlaylist.indexOf(track.uri);
							}
						} else {
							positionInPlaylist = -1;
						}
					}
					if (newPlaylist.isValidIndex(positionInPlaylist)) {
						newPlaylist.setCurrentIndex(positionInPlaylist);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.preferredIndex = 0;
		}
	}

	/**
	 * Created with the activity on the main thread, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 is passed to the bar as it is, while the label shows
						// 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// For ringtone handling
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alneRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.alneRia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reacts to the manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, since it compares the service with the
				// old playlist; a service with no playlist counts as using it.
				boolean serviceUsesThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// The saved modes are read before the swap and applied to the manager's playlist,
				// so a load never overrides the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio600967_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded playlist is saved back with the applied modes.
					savePlaylist();
					
					if (serviceUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.preferredIndex = 0;
					}
					updatePlaybackUi();
					
					if (audioService != null) {
						if (isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved playlist is rebuilt by expanding.
				expandPlaylist();
			} else if ("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, but not saved here, since expandPlaylist asked the
				// manager to save after expanding; the spinner is then hidden.
				boolean serviceUsesThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio600967_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
				
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (serviceUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.preferredIndex = 0;
					}
				}
				hideRefreshButton();
			} else if ("com.alneRia.Audio600967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.alneRia.Audio600967.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.alneRia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only expand errors need the spinner hidden.
					PlaylistStatus error = PlaylistStatus.valueOf(statusString);
					switch (error) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
					}
				}
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist does not drive these controls.
			if (!isServicePlayingThisPlaylist()) {
				return;
			}
			
			if ("com.alneRia.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.alneRia.extra.STATE");
				intent.getIntExtra("com.alneRia.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant. valueOf throws on null
				// or on an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Stopping resets the bar and time and blanks the title, unless the title
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.alneRia.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(com.alneRia.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While preparing, the pause button shows and the position starts from 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				
				// Refresh the per-row playback state in the list
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.alneRia.broadcast.POSITION_CHANGED".equals(action)) {
				// Uses the cached seek bar, which is null between onStop and the next
				// updatePlaybackUi.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.alneRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.alneRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.alneRia.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.alneRia.R.string.no_track);
				} else {
					// Non-empty text is blanked while the service is stopped and a real title is
					// showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.alneRia.R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.alneRia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.alneRia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.alneRia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * The cache entries are reconciled once both the cache service and the playlist are there.
	 */
	private void startCacheStateTask()
	{
		// Called from both the cache connection and refreshPlaylistAdapter. Whichever comes
		// second, with the cache service and the playlist both present, actually starts it.
		if (cacheService != null && playlist != null && cacheStateTask == null) {
			cacheStateTask = new CacheStateTask();
			cacheStateTask.execute();
		}
	}
	
	// Brings the cache states of the playlist items in line with the cache files and the audio service
	final class CacheStateTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean cachingEnabledInSettings = CachePrefs.isCacheEnabled();
				boolean downloadQueuedItems = CachePrefs.isAutoDownload();
				
				if (audioService != null) {
					boolean servicePlaylistIsOfThisActivity = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, the AudioItem.none() placeholder is
					// compared instead of the service's current item.
					AudioItem serviceTrack = servicePlaylistIsOfThisActivity ? audioService.getCurrentItem() : AudioItem.none();
					
					for (int i = 0, n = playlist.size(); i < n && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemId = item.uri;
						boolean itemIsOfService = item.isSameItem(serviceTrack);
						
						if (cacheService.hasEntry(itemId)) {
							CacheItem cacheItem = cacheService.getCacheItem(itemId);
							if (cacheItem.cached) {
								boolean cached = cachingEnabledInSettings && cachedFileExists(cacheItem.filePath);
								if (!cached) {
									// Forget the missing file
									cacheService.setRetained(itemId, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean cached = cachingEnabledInSettings && cachedFileExists(cacheItem.filePath);
								if (cached) {
									cacheService.setRetained(itemId, true);
								} else {
									cacheService.setStatus(itemId, CacheItem.Status.NONE);
								}
								changed = true;
							}
							
							CacheItem.Status cacheState = cacheItem.status;
							if (downloadQueuedItems && cacheState == CacheItem.Status.QUEUED) {
								if (item.isRemote() && !item.source.isLive()) {
									cacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.Status.PLAYING ||
									cacheState == CacheItem.Status.STREAMING) &&
									(!servicePlaylistIsOfThisActivity || !itemIsOfService)) {
								cacheService.setStatus(itemId, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						
						if (servicePlaylistIsOfThisActivity && itemIsOfService) {
							// Mirror the audio service's playback state
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(itemId, CacheItem.Status.STREAMING);
								} else {
									cacheService.setStatus(itemId, CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(itemId, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are changed.
					for (int i = 0, n = playlist.size(); i < n && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemId = item.uri;
						
						if (cacheService.hasEntry(itemId)) {
							CacheItem cacheItem = cacheService.getCacheItem(itemId);
							if (cacheItem.cached) {
								boolean cached = cachingEnabledInSettings && cachedFileExists(cacheItem.filePath);
								if (!cached) {
									// Forget the missing file
									cacheService.setRetained(itemId, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean cached = cachingEnabledInSettings && cachedFileExists(cacheItem.filePath);
								if (cached) {
									cacheService.setRetained(itemId, true);
								} else {
									cacheService.setStatus(itemId, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cs = cacheService;
			}
			return changed;
		}
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when something changed and the task was not cancelled, for example by
			// onStop.
			if (!this.isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
}
