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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.alneRia.AudioService.PlaybackState;
import com.alneRia.Playlist.PlayOrder;
import com.alneRia.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Taps on controls therefore land in onClick,
 * row taps in onItemClick, and long presses in onCreateContextMenu followed by
 * onContextItemSelected.
 */
public class Audio600961 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //region Fields declaration
    private static boolean enabled = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppColors.getId only while it is still -1,
     * and the share paths pass it to AppColors.getName to build a fallback "listening to" message.
     */
    int appId = -1;
    private int swatchColor;
    /**
     * Starting value for the active tint until applyThemeColors replaces it from the toolbar theme
     * or from a swatch foreground color; inactiveColor starts with the same literal, so both tints
     * match until the first theme pass.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set once in onCreate from the default display's rotation; it stays -1 when the window
     * manager returns no display.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request to play track 0 once both a playlist and a service are present. refreshAdapter and
     * onServiceConnected consume it and set it back to false, so it fires at most once per
     * request.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps the refresh item. It is set when the resources describe an
     * expandable playlist, saved across recreation, and read by onCreateOptionsMenu to keep or
     * remove R.id.refresh.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu calls showRefreshAction again when it is true, and hideRefreshAction
     * clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * The list this screen shows. It starts null and is replaced by a resource-built playlist in
     * onCreate, by the service's instance in onServiceConnected when they match, or by whatever
     * the playlist manager returns in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //endregion

    // Builds the name of the analytics event
    private static String eventName() {
        // "Audio".toLowerCase() gives "audio", so the name is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker, keyed by the
        // "material" string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen candidates come from the R.array.activity_000_classes string array, so
        // changing parents means editing that resource, not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters here. localBroadcastManager is set before onStart registers receivers with it,
     * the control buttons and recycler are looked up before the playlist is built, and the saved
     * bundle is read before deciding how to load the playlist, since a showing or pending track
     * info dialog changes the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600961_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no stub with this id, and then inflation is
        // skipped. With NO_ID as the inflated id, the inflated root keeps whatever id its own
        // layout gives it instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are cached in fields because setPlayButtonVisible toggles them later; the
        // same lazy lookup there covers the case where they were not found here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ((playButton != null)) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ((pauseButton != null)) {
            pauseButton.setOnClickListener(this);
        }

        // previous/next
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        // Each control button routes to onClick, which branches on the view id, so any new button
        // must be registered here and handled there.
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // shuffle/repeat
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat also go to onClick; there a tap toggles shuffle or cycles repeat and
        // shows a confirmation toast.
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        //
        // RecyclerView and its layout manager
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because recyclerView is used without a null check
        // here and later in playTrack and the receivers. setHasFixedSize tells the RecyclerView
        // that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still at its -1 default, so an id already set is kept.
        if (appId == -1) appId = AppColors.getId(this);

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            //
            // Restore track info if we were showing it
            //
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending starts as the saved "dialog showing" flag and also becomes true
            // when a fetch was in progress, since either case means the track info dialog is or
            // was about to be on screen.
            showingTrackInfo = trackInfoPending;
            // The bundle keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html", or the restored value silently comes back null or zero.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was running when the state was saved;
            // loadTrackInfo picks it up again from this field.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, since onSaveInstanceState only writes
            // this key while the info dialog is up.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back on the title view right away, before the
            // service reconnects and updatePlaybackUi may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means the starting intent asked for no particular track; a value of 0 or more is
            // played once a playlist and the service are both available.
            autoPlayTrack = startingIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, this activity decides how to get a playlist itself.
        // When it is already loading or expanding, the manager's result arrives later as a
        // broadcast, so only flags are set here.
        if (!Audio600961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.fromResources(
                    this,
                    R.array.Audio600961_track_types,
                    R.array.Audio600961_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is read back from the saved file. Example: a fresh launch
                // passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the max age, while a
                // recreation with the info dialog showing or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately. No manager round trip or refresh action is involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio600961/playlist_2";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio600961_track_files,
                        R.array.Audio600961_track_titles,
                        R.array.Audio600961_track_descriptions,
                        R.array.Audio600961_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The playlist field is still null here in the usual case, so the mode comes from
                // the saved preference. Example: nothing saved gives "SEQUENTIAL" from the
                // preference default, so PlayOrder.SEQUENTIAL.
                resourceExpander.playOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // With a saved bundle, the expandable and refresh flags were already restored above.
            // Only a fresh creation recomputes them from resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.fromResources(
                        this,
                        R.array.Audio600961_track_types,
                        R.array.Audio600961_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio600961_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so showRefreshAction only records
                // startProgressWhenReady, and onCreateOptionsMenu starts the progress later.
                showRefreshAction();
            }
        }

        // use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same layout is filled again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants; it is kept for later
            // comparison and stays -1 without a display.
            displayRotation = display.getRotation();
        }

        // Apply control colors
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means "resolve from the theme": the toolbar_theme attribute gives a style
     * whose color becomes activeColor. Any argument equal to -1 takes that branch. inactiveColor
     * is a blend of that style with activeColor, or equals activeColor when the attribute resolves
     * to 0. Play, pause, previous, next, the title and both time labels get activeColor. Shuffle
     * and repeat start with inactiveColor, and updateShuffleIcon and updateRepeatIcon later
     * re-tint them by mode.
     */
    private void applyThemeColors(int color) {
        // Get the activity's theme color
        if (color == -1) {
            int key = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (key != 0) {
                activeColor = ThemeUtils.getColor(ThemeUtils.getStyle(this, key));
            }
        } else {
            activeColor = color;
        }

        // Get a shade of active color for controls that are in their off/inactive state
        inactiveColor = activeColor;
        int key = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (key != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.getStyle(this, key), activeColor);
        }

        // Play
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        // Update music controls background color
        if (color != -1) {
            swatchColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // Use the new foreground color
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceConnection's onServiceConnected sets serviceBound; until then bindingPending
        // keeps this block from running again.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in cacheConnection.onServiceConnected, so the cache service
        // is bound at most once per start.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores all of them unless the service holds this
            // screen's playlist.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio600961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save where the user left off in the list
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio600961_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is also unbound, because bindService was already called for
        // it.
        if (serviceBound || bindingPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared so startCacheSync and the context menu stop using the cache
            // service after unbinding.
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces setTrackTitle and updatePlaybackUi to call findViewById again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // The running track info task is cancelled before super.onDestroy so its callback does not
        // post UI work for a destroyed activity, and the blink timer is stopped so its runnable
        // stops touching currentTimeView. audioService is dropped here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Make sure we're not holding any references to the service
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we're saving the object for a config change
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //region Track info
    LoadTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog's scroll view; updateTrackInfoViews scrolls back
     * to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Compared against an item's uri in isNewTrackInfo; a live item whose uri equals it skips the
     * metadata fetch. It is volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen; fetchTrackInfo sets it and the dialog's OK
     * and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    /**
     * Item whose info is being fetched. It is set by the track info menu choice and by
     * loadTrackInfo, cleared when a result arrives or the progress dialog is cancelled, and saved
     * across recreation.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Starts a fresh expansion by the playlist manager. A new expander with the playlist key and
     * current modes, but without resource arrays, is built and set as the manager's current
     * playlist. The intent then carries the four resource array ids, the file name and a request
     * to save after expanding. The result comes back as BROADCAST_PLAYLIST_EXPANDED or
     * BROADCAST_PLAYLIST_ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                PLAYLIST_ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio600961_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio600961/playlist_2";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        // This local variable hides the playlist field, which is not changed here; only the
        // manager's current playlist is set.
        Playlist playlist = playlistExpander.build();
        Audio600961_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILES_RES, R.array.Audio600961_track_files);
        intent.putExtra(EXTRA_TITLES_RES, R.array.Audio600961_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES, R.array.Audio600961_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES, R.array.Audio600961_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PODCAST_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Shows refresh progress now, or defers it through startProgressWhenReady if the menu is
        // not built yet.
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
     * keeps its adapter across playlist swaps. After scrolling back to the saved position and
     * starting a cache sync, any pending auto-play request is handled once the service is known.
     */
    private void refreshAdapter() {
        if ((recyclerView == null)) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio600961));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list back to where it should be
        restoreListPosition();

        startCacheSync();

        // Auto-play only runs when both the playlist and the service exist; otherwise the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playlistInService = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(playlistInService);

                // Playback starts when the service reports active, or when it is paused on a
                // different playlist. Example: autoPlayTrack 3 with the service paused on this
                // same playlist does not restart playback, yet the request is still cleared, so it
                // is never retried.
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist playlistInService = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(playlistInService);

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves even when no service is connected, so the list shows the
     * selection. The actual play request needs both an item from the adapter and a service: the
     * service gets this playlist, autoplay is turned off, and a play-action intent carries the
     * track index. recyclerView must be non-null here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && audioService != null) {
            // Send the request to the service
            audioService.setPlaylist(playlist);
            audioService.preferredIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the controls are refreshed now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode in four places in a fixed order: the service, the local playlist, the
     * repeat icon, then the stored preference that getRepeatMode reads first. commit writes
     * synchronously. A null or empty message shows no toast, which is how the menu path stays
     * silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String confirmMessage) {
        // If we're playing, send it to the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Save it for later use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the confirmation if we were requested to
        if ((confirmMessage != null) && (confirmMessage.length() > 0)) {
            showToast(confirmMessage);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist gets the
     * same play order but is reshuffled only when its order differs from the local one as reported
     * by hasSameOrder, or when there is no local playlist. The icon and stored preference are then
     * updated as in setRepeatMode.
     */
    private void setShuffleMode(PlayOrder playOrder, String confirmMessage) {
        // Update the playlist
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If we're playing, send it to the service
        Playlist playlistInService = audioService != null ? audioService.getPlaylist() : null;
        if (playlistInService != null) {
            playlistInService.playOrder = playOrder;
            if (playOrder == PlayOrder.SHUFFLE) {
                boolean differentList = playlist != null ? !playlistInService.hasSameOrder(playlist) : true;
                if (differentList) {
                    playlistInService.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(playOrder);

        // Save it for later use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAY_ORDER, playOrder.name());
                editor.commit();
            }
        }

        // Show the confirmation if we were requested to
        if ((confirmMessage != null) && (confirmMessage.length() > 0)) {
            showToast(confirmMessage);
        }
    }

    /**
     * Order of preference is the stored value, then the playlist's mode, then the service's, then
     * OFF. getSavedRepeatMode returns null only when getPrefs does, so with preferences available
     * the stored value, defaulting to OFF, decides.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode savedRepeatMode = getSavedRepeatMode();
        return savedRepeatMode != null ?
                savedRepeatMode : playlist != null ?
                playlist.repeatMode : audioService != null ?
                audioService.getRepeatMode() : RepeatMode.OFF;
    }

    /**
     * Same chain as getRepeatMode for play order. Example: nothing stored gives "SEQUENTIAL" from
     * the default, so PlayOrder.SEQUENTIAL regardless of the playlist or service.
     */
    private PlayOrder getShuffleMode() {
        PlayOrder savedPlayOrder = getSavedShuffleMode();
        return savedPlayOrder != null ?
                savedPlayOrder : playlist != null ?
                playlist.playOrder : audioService != null ?
                audioService.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
     * setRepeatMode stores only name() values under this key.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                RepeatMode.valueOf(
                        prefs.getString(
                                PREF_REPEAT_MODE,
                                RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the order stored under the "PLAYLIST_MODE" key; setShuffleMode writes it with name(),
     * matching what valueOf expects.
     */
    private PlayOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                PlayOrder.valueOf(
                        prefs.getString(
                                PREF_PLAY_ORDER,
                                PlayOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the shared file from getPrefs.
     * With no saved index it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved rather than the first partly visible one.
            // NO_POSITION, returned for example when the list is empty, is stored as 0.
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", lastIndex);

                    // The player state name and current index are stored next to the scroll index
                    // in the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is promoted to an always-visible action with its icon, or removed when
        // sharing is off. The refresh item is kept and cached in refreshMenuItem only when
        // needRefreshAction is set, and a progress request deferred by showRefreshAction is
        // replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked submenu entries follow the current
     * modes. Any play order other than SEQUENTIAL checks the "on" entry. Any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedChild = subMenu.findItem(
                        getShuffleMode() == PlayOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (selectedChild != null) {
                    selectedChild.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedChild = subMenu.findItem(repeatModeMenuItemId);
                if (selectedChild != null) {
                    selectedChild.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets handled only for choices it acted on; the result is combined with the superclass result
     * at the end. The two shuffle entries leave handled false, so their result comes from
     * super.onOptionsItemSelected after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            // The repeat entries change nothing without a playlist and then fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is reported as handled even when no service is connected and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist arrives and refreshAdapter runs.
                saveListPosition();
                expandPlaylist();

                handled = true;

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // The message is built in order of preference: the service's title, unless empty
                // or equal to the no_track string, plus the item's uri when showUri allows it;
                // otherwise the local current item through describeTrack; otherwise "listening to"
                // with the app name.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showUri()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    message = describeTrack(playlist.currentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppColors.getName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service's playlist matches the local one, whether or not audio is actually
     * playing; callers use it to tell whether the service is working on this screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry uses the playlist index as its item id and an action constant as its group id,
     * which is how onContextItemSelected recovers both. Nothing is added for an invalid index.
     * Play and resume are offered for every valid row. Pause and stop only appear for the track
     * the service is on in this playlist. Reset progress appears for that track or whenever both
     * services are bound.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int playlistIndex) {
        if ((playlist != null) && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem) {
                // Ringtone is offered only on devices where isPhone is true; notification and
                // alarm depend only on their flags.
                if (isPhone()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache and playback entries are offered when their handlers can act on them.
            if ((item != null) && item.isRemote() && !item.source.isLive()) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, playlistIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, playlistIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
            }
            if ((item != null) && (cacheService != null)) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL, playlistIndex, Menu.NONE, R.string.audio_context_menu_download_cancel);
            }
            menu.add(CONTEXT_MENU_GROUP_PLAY, playlistIndex, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_GROUP_RESUME, playlistIndex, Menu.NONE, R.string.audio_context_menu_resume);
            // playlist is non-null here because the outer check already passed.
            boolean isServiceTrack = (audioService != null) &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(playlistIndex);
            if (isServiceTrack) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE, playlistIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_STOP, playlistIndex, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (isServiceTrack || ((audioService != null) && (cacheService != null))) {
                menu.add(CONTEXT_MENU_GROUP_RESET_PROGRESS, playlistIndex, Menu.NONE, R.string.audio_context_menu_reset_progress);
            }
            if (item != null) {
                menu.add(CONTEXT_MENU_GROUP_DELETE, playlistIndex, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The item id carries the playlist index, and -1 goes straight to the superclass. Known groups
     * return true after acting, or after doing nothing when their preconditions fail; unknown
     * groups defer to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent shareIntent;
            switch (item.getGroupId()) {
                // Only stores the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts loadTrackInfo, which reads pendingItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if (entry != null) {
                            pendingItem = entry;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (!showRingtoneItem) {
                        break;
                    }
                    // Two-step gate: without permission to write system settings, the settings
                    // screen is requested first and onActivityResult continues to the storage
                    // check; otherwise the storage check runs now.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                    } else {
                        checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_RINGTONE, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (!showNotificationItem) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    } else {
                        checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (!showAlarmItem) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
                    } else {
                        checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_ALARM, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (!showShareItem) {
                        break;
                    }
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if (entry != null) {
                            String message = describeTrack(entry);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppColors.getName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;

                // A remote item that is not a live stream is downloaded through the bound cache
                // service, or by starting AudioCacheService with a download intent and autoplay
                // off when not bound.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if ((entry != null) && entry.isRemote()) {
                            if (!entry.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(entry.uri);

                                } else {
                                    Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, entry.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Builds a play request for AudioService, to be fired when the download finishes.
                // It carries the track index, player type 0, the playlist id, the manager's action
                // prefix, the title when present, and a nested PendingIntent that loads the saved
                // playlist file. The cache service receives the play request as a PendingIntent,
                // directly when bound or inside a start intent otherwise.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if ((entry != null) && entry.isRemote()) {
                            if (!entry.source.isLive()) {
                                // Each PendingIntent here gets its own request code from
                                // IdGenerator, because Android treats PendingIntents that differ
                                // only in extras as the same one, which would let a later download
                                // overwrite an earlier play request.
                                int requestCode = IdGenerator.next();
                                String title = entry.title;

                                Intent onAutoplay = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                onAutoplay.putExtra(EXTRA_TRACK_INDEX, index);
                                onAutoplay.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (playlist != null) {
                                    onAutoplay.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                }
                                onAutoplay.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio600961_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    onAutoplay.putExtra(EXTRA_TITLE, title);
                                }

                                Intent onLoad = Audio600961_PlaylistManager.createLoadIntent(this, PODCAST_PLAYLIST_FILENAME);
                                onAutoplay.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                        PendingIntent.getService(this, IdGenerator.next(), onLoad, 0));

                                // A null PendingIntent leads to the "unable to start audio
                                // service" toast instead of a download.
                                PendingIntent onDownload = PendingIntent.getService(this, requestCode, onAutoplay, 0);

                                if (onDownload != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(entry.uri, false, true, onDownload);
                                    } else {
                                        Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra(EXTRA_FROM_URI, entry.uri);
                                        cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                        cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownload);
                                        startService(cacheIntent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if (entry != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(entry.uri);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, entry.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem entry = playlist.getItem(index);
                        if (entry != null) {
                            cacheService.cancelDownload(entry.uri);
                        }
                    }
                    break;

                // For the track the service is on, the service seeks to 0 with autoplay off and
                // the cache progress is reset. For any other track only the cache progress is
                // reset, which needs the cache service. The rows are redrawn only if one of those
                // ran.
                case CONTEXT_MENU_GROUP_RESET_PROGRESS:
                    boolean performedOperation = false;
                    if ((playlist != null) && (audioService != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(index)) {
                            audioService.preferredIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.indexOfFile(index), 0);
                            }

                            performedOperation = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.indexOfFile(index), 0);

                            performedOperation = true;
                        }

                        if (performedOperation) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if ((playlist != null) && (audioService != null)) {
                        // Stop and pause act only on the service's current track in this playlist;
                        // other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(index)) {
                            audioService.preferredIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if ((playlist != null) && (audioService != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isSameTrack(index)) {
                            audioService.preferredIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resume and play both call playTrack for the chosen row, so any difference in
                // behaviour would have to come from the service.
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The menu group doubles as the permission request code. onRequestPermissionsResult can then
     * choose the sound type from requestCode alone, with pendingSelectionIndex holding the index.
     */
    private void checkStoragePermissionThenSet(int menuGroup, int selectionIndex) {
        pendingRequestCode = menuGroup;
        pendingSelectionIndex = selectionIndex;

        // Without storage permission, a rationale dialog is shown when the platform asks for one;
        // its OK button requests the permission with the saved request code and any other outcome
        // clears the pending values. Otherwise the permission is requested directly. Either way
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio600961.this,
                                                new String[]{WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSelectionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSelectionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            // With permission already granted, the sound is set now and the pending values are
            // cleared; an unknown group sets nothing but still clears them.
            switch (menuGroup) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsSound(selectionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsSound(selectionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    setAsSound(selectionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSelectionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, and the cancel
     * listener covers dismissal by back or outside touch, so callers can clear pending state on
     * every non-OK outcome.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the menu group saved in checkStoragePermissionThenSet, and
     * pendingSelectionIndex still holds the chosen row. A grant sets the matching sound type. A
     * denial or an empty result array sets nothing. Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingSelectionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingSelectionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingSelectionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including denials and unknown codes, so a stale selection
        // cannot be reused by a later grant.
        pendingRequestCode = -1;
        pendingSelectionIndex = -1;
    }

    /**
     * Saves the group and row, then explains and, on OK, opens the system screen for granting this
     * package permission to modify system settings. The screen is started for result code 50,
     * which onActivityResult uses to continue to the storage step.
     */
    private void requestWriteSettingsPermission(int menuGroup, int selectionIndex) {
        pendingRequestCode = menuGroup;
        pendingSelectionIndex = selectionIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alneRia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSelectionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSelectionIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (M) the permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Clears the task and pending item at once, then does all UI work in a runnable on handler,
     * which was created on the thread that built the activity, so the result may be delivered from
     * a background thread. The progress dialog is removed before the info dialog is shown.
     */
    void fetchTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the shared empty result gives a title-only dialog with no
                    // stream status section.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String nl = System.getProperty("line.separator");

                        // Example: title "Intro" and result description "Morning show" give
                        // "Intro", two line separators, then "Morning show"; an empty description
                        // leaves just "Intro".
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        // Any non-zero online value selects the "online" string. The four lines
                        // after it are filled from the listener counts and bitrate with the given
                        // format resources.
                        builder.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(nl);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on every call, so updateTrackInfoViews
                    // hides those sections for results handled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top and marks the info dialog as
                    // showing before it is displayed.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri gives true, since equals(null) is false.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs. The info dialog's content view is kept in trackInfoView so
     * updateTrackInfoViews can fill it and onSaveInstanceState can read its scroll offset. OK and
     * cancel both clear showingTrackInfo so a recreated activity does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only acts while a task is running. It then cancels
                                // it, drops the pending item and removes the managed dialog, so
                                // the next showDialog builds a fresh one and runs onPrepareDialog
                                // again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time one of the managed dialogs is shown. The info dialog is refilled from the
     * fields, and showing the progress dialog is what starts the background load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            loadTrackInfo();
        }
    }

    /**
     * Sets every field to an empty string rather than null; updateTrackInfoViews treats both the
     * same and hides the section.
     */
    void clearTrackInfo() {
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
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the track info fields.
     */
    void updateTrackInfoViews() {
        // Each section is shown with its heading and divider only when its text is non-empty, and
        // hidden completely otherwise. The title is the exception: it always shows, falling back
        // to the track_has_no_title string.
        if (trackInfoView != null) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View textViewHeading;
                View divider;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                textViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                textViewHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                textViewHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                textViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                textViewHeading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout. Because it sits inside the
                        // description branch, the saved offset is restored only when there is a
                        // description.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textViewHeading != null) {
                        textViewHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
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
    private void loadTrackInfo() {
        // Load the track info in the background
        final AudioItem thisItem = pendingItem;
        // Live streams fetch stream metadata, assets read the file from the APK, and anything
        // else asks the cache. Each path ends in a callback or runnable that removes the
        // progress dialog.
        if (thisItem != null) {
            // A live item whose uri equals lastBadHtml gets no network fetch: the pending item is
            // dropped and the title-only runnable is posted instead.
            if (thisItem.source.isLive()) {
                if (isNewTrackInfo(thisItem.uri)) {
                    pendingItem = thisItem;
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackFetchCallback(this, thisItem));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(thisItem.uri);
                } else {
                    pendingItem = null;
                    handler.post(new ShowTrackInfoRunnable(this, thisItem));
                }
            } else {
                pendingItem = thisItem;

                if (thisItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoLoadCallback(this, thisItem));
                    trackInfoTask = assetTask;
                    try {
                        String fileName = thisItem.uri;
                        // Assets are opened by path inside the playlist's folder. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens "a.mp3". playlist must be non-null for this branch.
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still ends: the title-only
                        // runnable shows just the title.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, thisItem));
                        }
                    }
                } else {
                    CacheInfoTask cacheTask = new CacheInfoTask(new TrackInfoLoadCallback(this, thisItem));
                    trackInfoTask = cacheTask;
                    cacheTask.execute(thisItem.uri);
                }
            }
        } else {
            // With no pending item (nothing was being fetched), the progress dialog is removed,
            // with the error toast, after this prepare call returns.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Code 50 is the write settings screen started from requestWriteSettingsPermission. Its result
     * code carries no answer, so canWriteSettings is checked again. When granted and the pending
     * group and row are both still set, the storage step continues. A refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSelectionIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingSelectionIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingSelectionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    // True when there is no telephony manager or the device has a phone radio
    private boolean isPhone() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = (tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    /**
     * Each precondition that fails shows its own toast: external storage must be mounted, a
     * playlist must exist, the row must be valid, and the item must not be a live stream.
     * Ringtones also need a phone. The item, the playlist folder and the sound type then go to
     * SetRingtoneService, whose success and error broadcasts SetRingtoneReceiver receives.
     */
    private void setAsSound(int selectionIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem entry = playlist.isValidIndex(selectionIndex) ?
                        playlist.getItem(selectionIndex) : null;
                if (entry != null) {
                    if (entry.source.isLive()) {
                        String errorMessage =
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on every device; only the
                        // ringtone type is refused when isPhone is false.
                        if (isPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    EXTRA_AUDIO_ITEM,
                                    entry);
                            intent.putExtra(
                                    EXTRA_AUDIO_FOLDER,
                                    playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        } else {
                            String errorMessage =
                                    getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String noStorageError =
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType));
            Toast.makeText(this, noStorageError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or any other state returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isPresent =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return isPresent;
    }

    /**
     * Play hands the service this playlist and asks it to play the current index, or 0 without a
     * playlist. Unlike playTrack it does not bind again when the connection is missing. Previous
     * and next go to the service when it holds this playlist; otherwise they only move the local
     * index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.preferredIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // playlist may be null here; the service then receives a null playlist and
                    // index 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying being true implies audioService is non-null, which is
                // what the service call on the next line relies on.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast; the
                // default branch leaves any other mode unchanged.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    //region Audio playback
    private AudioService audioService;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * drives loading in onCreate, reloading in onRestart and saving in onStop, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only by onCreateOptionsMenu, and null when the refresh item was removed or the menu is
     * not built yet; showRefreshAction and hideRefreshAction check it before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Index from the starting intent to play once both a playlist and the service are available;
     * -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRequest;

    /**
     * One file name shared by loading, saving and expansion, so they all read and write the same
     * stored playlist.
     */
    private final static String PODCAST_PLAYLIST_FILENAME = "Audio600961_playlist.json";

    /**
     * Keys in the getPrefs file. Their values are enum names, so renaming a RepeatMode or
     * PlayOrder constant makes older stored values fail valueOf.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAY_ORDER = "PLAYLIST_MODE";

    // Reused so only one toast is shown at a time
    private Toast toast = null;

    /**
     * ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    private final static String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final static String ACTION_START = "com.alneRia.audio.action.START";
    private final static String ACTION_PLAY = "com.alneRia.audio.action.PLAY";

    private final static String EXTRA_PLAYLIST_ID = "com.alneRia.extra.PLAYLIST_ID";
    private final static String EXTRA_TRACK_INDEX = "com.alneRia.extra.TRACK_INDEX";
    private final static String EXTRA_SEEK_POSITION = "com.alneRia.extra.SEEK_POSITION";
    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private final static String EXTRA_PLAYER_TYPE = "com.alneRia.extra.PLAYER_TYPE";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.alneRia.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_TITLE = "com.alneRia.extra.TITLE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.alneRia.extra.PLAYLIST_LOAD_INTENT";

    private final static String ACTION_CACHE_DOWNLOAD = "com.alneRia.AudioCache.action.DOWNLOAD";
    private final static String ACTION_CACHE_DELETE = "com.alneRia.AudioCache.action.DELETE";
    private final static String EXTRA_FROM_URI = "com.alneRia.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.alneRia.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.alneRia.extra.AUTOPLAY_INTENT";

    private final static String BROADCAST_STATE_CHANGED = "com.alneRia.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alneRia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.alneRia.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_ERROR = "com.alneRia.broadcast.ERROR";
    private final static String BROADCAST_TRACK_CHANGED = "com.alneRia.broadcast.TRACK_CHANGED";
    private final static String EXTRA_STATE = "com.alneRia.extra.STATE";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.alneRia.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = "com.alneRia.extra.ERROR_MESSAGE";

    private final static String BROADCAST_RINGTONE_SET = "com.alneRia.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_RINGTONE_ERROR = "com.alneRia.SetRingtoneService.ERROR";
    private final static String EXTRA_AUDIO_ITEM = "com.alneRia.SetRingtoneService.AUDIO_ITEM";
    private final static String EXTRA_AUDIO_FOLDER = "com.alneRia.SetRingtoneService.AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE = "com.alneRia.SetRingtoneService.RINGTONE_TYPE";

    private final static String PLAYLIST_ACTION_EXPAND = "com.alneRia.Audio600961.PlaylistManager.action.EXPAND";
    private final static String PLAYLIST_ACTION_LOAD = "com.alneRia.Audio600961.PlaylistManager.action.LOAD";
    private final static String PLAYLIST_ACTION_SAVE = "com.alneRia.Audio600961.PlaylistManager.action.SAVE";
    private final static String BROADCAST_PLAYLIST_LOADED = "com.alneRia.Audio600961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.alneRia.Audio600961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.alneRia.Audio600961.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.alneRia.Audio600961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_ERROR = "com.alneRia.Audio600961.PlaylistManager.broadcast.ERROR";

    /**
     * Group ids for the context menu. The first three also serve as permission request codes in
     * onRequestPermissionsResult, so they must stay distinct from the code 50 used for the write
     * settings screen.
     */
    private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_ALARM = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private final static int CONTEXT_MENU_GROUP_PLAY = 14;
    private final static int CONTEXT_MENU_GROUP_RESUME = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All true here. Each flag gates both the context menu entry and its handler case, and
     * showShareAction gates the share action in the options menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * -1 means no sound request is waiting. The values live across the rationale dialog, the
     * system permission prompt and the write settings screen, and every exit path resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSelectionIndex = -1;

    private final static String EXTRA_TRACK_TYPES_RES = "com.alneRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILES_RES = "com.alneRia.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES = "com.alneRia.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES = "com.alneRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.alneRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_FILENAME = "com.alneRia.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.alneRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_MANAGER_STATUS = "com.alneRia.PlaylistManager.extra.STATUS";

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is true once the connection callback ran; bindingPending is true from
     * bindService until onStop. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Flipped by the blink runnable on each tick that finds currentTimeView, alternating the label
     * between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the thread that built the activity;
     * fetchTrackInfo and loadTrackInfo post their UI work here.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle. Comparisons with the no_track string tell whether a real
     * title is showing.
     */
    private String statusText;

    /**
     * Filled lazily in onCreate or setPlayButtonVisible; the two buttons are shown one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both the success and error broadcasts from SetRingtoneService are received here and no
     * action is taken for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, reapply the user's repeat and play order, sync it with the service, redraw and
     * update icons. NOT_LOADED starts an expansion from resources. An error carrying
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list. It is also true when the service has no playlist at all.
                boolean playlistIsPlayingInService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                RepeatMode userRepeatMode = getRepeatMode();
                PlayOrder playOrder = getShuffleMode();
                // The loaded list arrives through the manager's static current playlist, not
                // through the intent; a null result leaves everything unchanged.
                Playlist loadedPlaylist = Audio600961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = userRepeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // Remember repeat/play order we're going with
                    savePlaylist();

                    // If we've changed the playlist of the service, replace it
                    if (playlistIsPlayingInService) {
                        // Only when the service was on the old list, or had none, is it pointed at
                        // the new one.
                        audioService.setPlaylist(playlist);
                        audioService.preferredIndex = 0;
                    }

                    // Update the button state now that we have a new active playlist
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to building the playlist again from resources, which
                // later arrives as BROADCAST_PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same replacement as the loaded case, but without saving or refreshing the
                // playback controls; the refresh progress is hidden whether or not a playlist came
                // back.
                boolean playlistIsPlayingInService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                RepeatMode userRepeatMode = getRepeatMode();
                PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio600961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = userRepeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // If we've changed the playlist of the service, replace it
                    if (playlistIsPlayingInService) {
                        audioService.setPlaylist(playlist);
                        audioService.preferredIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do here...
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusValue =
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist just
        // receives the new one. When the service's playlist is not sameAs the current field but
        // matches the new list, the new list's current index is set to the service's track. When
        // it is neither, the method returns without touching the service. Otherwise the new list
        // takes the service's player state and is handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.verify();
                // The sameAs test compares against the playlist field, not against newPlaylist;
                // callers assign the field to newPlaylist first, so both are the same object
                // there.
                if (!playlistInService.sameAs(playlist)) {
                    if (!playlistInService.matches(newPlaylist)) {
                        return;
                    }
                    int index = playlistInService.currentIndex();
                    // The service's index is kept only if the service's item at that index is its
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri, giving -1 when there is no current item or no
                    // match. Example: a stale index 2 with the current item found at 5 gives 5.
                    if ((index == -1) ||
                            !AudioItem.isSame(playlistInService.getItem(index), audioService.getCurrentItem())) {
                        // Not playing; have we played items before?
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the adapter show the right playing or paused
                // marker for the selected row.
                newPlaylist.playerState = audioService.getState();
            }

            // Send this to the service as well
            audioService.setPlaylist(newPlaylist);
            audioService.preferredIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this screen's playlist, so another
     * list's playback never changes these controls. State changes also redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not playing, nothing else to do
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold a PlaybackState constant name for valueOf to succeed.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonVisible(true);
                        startBlink();
                        break;

                    case Paused:
                        setPlayButtonVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // A stop resets the seek bar and time and shows the play button. A real title
                    // is replaced by an empty one, while the no_track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        startBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        setPlayButtonVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are skipped while seekBar is null, which lasts from onStop
                // until updatePlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Example: a non-empty text arriving while the service is Stopped and a real
                    // title is showing is replaced by an empty string; with no_track showing, the
                    // text is used as sent.
                    if ((audioService != null) &&
                            (audioService.getState() == PlaybackState.Stopped)) {
                        // Once playback has stopped, clear a leftover status text
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services directly, so onStop
     * cancels it and each loop stops early once isCancelled is true. For every row with a cache
     * entry it reconciles cache flags with the files on disk. With a service connected it also
     * queues automatic downloads and marks the now-playing row as streaming, playing or paused.
     * onPostExecute redraws the list only when a change was made and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio600961 activity;

        @Override
        protected Boolean doInBackground(Object[] parameters) {
            boolean changed = false;

            Playlist playlistLive = activity.playlist;
            if ((playlistLive != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.none() stands in as the
                    // now-playing item for the comparisons below.
                    AudioItem nowplaying = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index += 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameItem(nowplaying);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // The file test is the same in each branch: cache enabled, a
                                    // non-empty file path, and an existing file at the path the
                                    // cache service resolves. cacheService is checked again inside
                                    // because onStop sets it to null on the main thread while this
                                    // runs. An item marked cached that fails the test is
                                    // un-retained.
                                    boolean isCached = cacheEnabled &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists is marked retained; if
                                    // the file is missing or caching is off, its status goes back
                                    // to NONE. Both count as a change.
                                    boolean isCached = cacheEnabled
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (isCached) {
                                        // Let the cache service know this is playable
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when automatic download is
                                // on and the item is remote and not live. A PLAYING or STREAMING
                                // mark on a row that is not the service's current item is turned
                                // into STOPPED.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    if (!isSamePlaylist || !isNowPlaying) {
                                        // Not playing anymore
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row always gets the live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing in other
                            // states.
                            if (isSamePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file checks run; play statuses and
                    // automatic downloads are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index += 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = cacheEnabled
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isCached = cacheEnabled
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (isCached) {
                                        // Let the cache service know this is playable
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter, since its activity may already be
            // stopped.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set by startCacheSync and cleared only in onStop, so each start cycle runs at most one sync;
     * an AsyncTask instance can be executed only once.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The cache entries are reconciled once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        // Runs only when the cache service and a playlist are both present and no sync has started
        // this cycle. It is called from refreshAdapter and from the cache connection, whichever
        // finds both ready.
        if ((cacheService != null) && (playlist != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Called on the main thread once the bind completes. The service instance comes out of the
     * ServiceBinder's reference. The service's playlist is then reconciled with the local one, and
     * a pending auto-play is run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // Matches playlist we're keeping locally?
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistInService = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this screen's list with autoplay
                // off, so connecting never starts playback on its own.
                if ((playlistInService == null) || (playlistInService.size() == 0)) {
                    // No: replace it with ours
                    audioService.setPlaylist(playlist);
                    audioService.preferredIndex = 0;
                    // Prevent auto-play from happening
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playlistInService)) {
                    // Yes: use the one returned from the service
                    playlist = playlistInService;

                    // When the service already holds a matching list, the activity adopts the
                    // service's instance, so later index changes on either side act on the same
                    // object; the adapter is switched to it too. A non-matching, non-empty service
                    // playlist is left alone.
                    audioService.preferredIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlistInService);
                    }
                }

                // Auto-play if applicable
                if (autoPlayTrack >= 0) {
                    // Runs regardless of which branch above was taken, as long as a playlist and
                    // service exist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * After the cache service connects it selects the "audio_cache.dat" store and calls
     * mergeAndDeleteCache with this activity's own cache file name, before starting the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();

            cacheBound = true;

            // cacheService is used without a null check here, so the binder's reference must hold
            // a service at this point.
            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio600961_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;

    /**
     * Each tick sets the current time label to the state in blinkVisible and then flips it, so the
     * label alternates; nothing flips while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. Each run schedules the next through
     * seekBar.postDelayed only while the service is playing, so the loop ends on pause, on stop,
     * when the service is gone or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The next tick is posted on the seek bar itself, so it runs on the main thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on every call, which covers onStop nulling it. If the service
     * holds this playlist, the controls are enabled and filled from the service's track. Otherwise
     * everything is reset to the no_track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // See if the player is active
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                // The seek bar's maximum is the track duration from the service, so progress
                // values from getPosition and the position broadcasts are on the same scale.
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown text only when the title view is not
                    // cached yet, no status exists, or no_track is showing, so a status or error
                    // message set earlier is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user's drag seek the service, and only while it holds
                // this playlist; programmatic setProgress calls arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Reached only when audioService is non-null, because this branch requires
                // isCurrentPlaylistPlaying.
                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Settings
    private SharedPreferences getPrefs() {
        // A named preferences file for the repeat and play-order modes, separate from the
        // activity-private preferences used for list position.
        return getSharedPreferences(
                "com.alneRia.AudioActivity",
                Context.MODE_PRIVATE);
    }
    //endregion

    //region Plumbing
    private void loadPlaylist(long maxAge) {
        // maxAge goes to the manager unchanged as EXTRA_MAX_AGE_MILLISECS; onCreate passes 0 or
        // one day, onRestart one day.
        Intent intent = new Intent(
                PLAYLIST_ACTION_LOAD,
                null,
                Audio600961.this,
                Audio600961_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PODCAST_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                PLAYLIST_ACTION_SAVE,
                null,
                Audio600961.this,
                Audio600961_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PODCAST_PLAYLIST_FILENAME);
        // The current playlist must be set before startService so the manager finds the list to
        // save, even if that is null.
        Audio600961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without a menu item the request
     * is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * later menu creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * visible means "playing": true shows pause and hides play, but only while the service holds
     * this playlist. Example: true with the service on another playlist still shows play.
     */
    private void setPlayButtonVisible(boolean visible) {
        boolean hasActive = visible && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with activeColor; SEQUENTIAL and
     * any other order reset the plain shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(PlayOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with inactiveColor, ONE_TRACK shows the
     * repeat-one drawable with activeColor, and ALL_TRACKS shows the plain drawable with
     * activeColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so ALL_TRACKS ends with
                    // the activeColor tint.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the text for a share message: the title with any of album, artist and year in
     * parentheses, then the uri when showUri allows it. Without a title the uri alone is used, and
     * without either the name is empty. The result is always passed through the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean showTitleOnly = true;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    showTitleOnly = false;
                    // Example: title "Intro", album "Live" and artist "Band" with no year give
                    // "Intro (Live, Band)"; title "Intro" with only artist "Band" gives "Intro
                    // (Band)".
                    name = title + " (";
                    if (haveAlbum) {
                        name += album;
                        if (haveArtist) {
                            name += ", " + artist;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveArtist) {
                        name += artist;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (!showTitleOnly) {
                    if (item.showUri()) {
                        if (name.length() > 0) name += " ";
                        name += item.uri;
                    }
                } else {
                    name = title;
                    if (item.showUri()) {
                        if (name.length() > 0) name += " ";
                        name += item.uri;
                    }
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    private void showToast(String message) {
        // Reuse a single toast so only one is shown at a time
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

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. startBlink needs the cached currentTimeView, so it only
     * works after this has run once.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Nothing starts until currentTimeView has been cached by setCurrentTime. The label is made
     * visible right away, so each blink cycle begins from a visible state.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty override, so the superclass version does not run when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    //endregion
}
