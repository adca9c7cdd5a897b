/*
 * Plays one playlist at a time through a single MediaPlayer and keeps its playback state on the
 * main thread. Start intents carry the play, pause, stop, next and previous actions, and bound
 * screens call the package methods directly. A PLAY for a playlist other than the one held marks
 * that playlist as pending and sends the intent that loads it. The managers then call
 * onPlaylistLoaded, which posts to the main thread and passes the playlist to setPlaylist, and
 * that starts the preferred track. startTrack replaces the player and prepares it asynchronously;
 * onPrepared starts playback, onCompletion advances, and each state change is copied to the
 * playlist and broadcast locally.
 */
package com.alneRia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: assets from the playlist's folder, downloaded files
 * and URLs by path. Screens bind it, hand it their playlist and send it play, pause, stop, next and
 * previous intents; it reports its state, title, position and errors as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing spans prepareAsync to onPrepared; getPosition, getDuration and seekTo act only in
     * Playing and Paused.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Handed out by getPlayAction and the other getters below, so senders can build intents for
     * onStartCommand.
     */
    private static final String ACTION_PLAY = "com.alneRia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.alneRia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.alneRia.audio.action.STOP";
    private static final String ACTION_NEXT = "com.alneRia.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.alneRia.audio.action.PREVIOUS";

    /**
     * Extras of PLAY intents and of the broadcasts; EXTRA_PLAYLIST_LOAD_INTENT holds a
     * PendingIntent that is sent when the requested playlist isn't the one held.
     */
    private static final String EXTRA_TRACK_INDEX = "com.alneRia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.alneRia.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.alneRia.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.alneRia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.alneRia.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.alneRia.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.alneRia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.alneRia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.alneRia.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts; each is sent through broadcast(), which adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.alneRia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alneRia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.alneRia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.alneRia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.alneRia.broadcast.ERROR";

    /**
     * The running service, for the playlist managers' hooks.
     */
    private static AudioService instance;

    /**
     * The track a playlist that arrives later starts with, when auto play is on.
     */
    int preferredIndex;
    /**
     * Set together with pendingPlaylistId by a PLAY for another playlist, or by setAutoPlay;
     * cleared by setPlaylist and onPlaylistExpanded. setPlaylist starts a track only while it is
     * true.
     */
    private boolean autoPlay;
    /**
     * The id of the playlist a PLAY intent asked for while this service held another one.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    /**
     * Used only while no playlist is held; once one is, getRepeatMode reads the playlist's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when a remote track plays from its URL because no downloaded file exists at its cache
     * path.
     */
    private boolean streaming;
    /**
     * One player per track: startTrack releases the old one and builds a new one, and stop, fail
     * and onDestroy release it and set it to null.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    static Playlist playingPlaylist() {
        // Null when no service is running or it holds no playlist.
        return instance != null ? instance.playlist : null;
    }

    /**
     * A playlist a PLAY intent was waiting for starts at the requested track. The managers call
     * this on their worker threads; the service's state and its MediaPlayer are kept to the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The id is compared when the post runs, not when it is made, so a PLAY that changed
        // pendingPlaylistId in between decides the outcome.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist whose id doesn't match the pending request, or one that arrives when
                // nothing is pending, is ignored and the held playlist stays.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * An expansion renumbers the playlist's tracks, so a request waiting for it by index is dropped.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    // With both cleared, a later setPlaylist with this playlist only stores it and
                    // starts nothing.
                    service.pendingPlaylistId = null;
                    service.autoPlay = false;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any intent or bind is handled, so the static hooks reach this service from
        // the start.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so a newer service that set itself in onCreate
        // is not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to the return and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the sender gave no track index.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or with the id of the held playlist, plays from the
            // held playlist instead.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: have its manager load it, and play it when it arrives
                pendingPlaylistId = playlistId;
                preferredIndex = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title is shown while the playlist loads, before any track is prepared.
                if (title != null) broadcastNowPlayingText(title);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // A cancelled load intent is ignored; the request stays pending with
                        // autoPlay on until a matching playlist arrives or another PLAY replaces
                        // it.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else if (playlist != null) {
                // The requested index comes first, then the playlist's current index, then
                // preferredIndex; e.g. a PLAY without an index on a playlist whose currentIndex is
                // 3 plays track 3.
                play(index >= 0 ? index : playlist.currentIndex() >= 0 ? playlist.currentIndex() : preferredIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false the player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) startTrack(playlist.currentItem());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous isn't checked; startTrack plays whatever item is current
                // afterwards, from its beginning.
                playlist.previous();
                startTrack(playlist.currentItem());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it isn't recreated to repeat these
        // commands.
        return START_NOT_STICKY;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null playlist only clears the field; a pending request keeps waiting for
        // onPlaylistLoaded.
        if (playlist == null) return;
        // Only the playlist a PLAY asked for starts playback; any other playlist just replaces the
        // held one.
        if (autoPlay && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            autoPlay = false;
            play(preferredIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The same track, paused, resumes; any other starts from its beginning.
     */
    private void play(int index) {
        // Resuming needs both the same index and the same item, so a playlist changed under a
        // paused player starts its new track instead of resuming the old audio.
        if (state == PlaybackState.Paused && player != null && index == playlist.currentIndex()
                && AudioItem.isSame(currentItem, playlist.currentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // If playlist.currentItem() is null after this, startTrack stops playback.
        playlist.setCurrentIndex(index);
        startTrack(playlist.currentItem());
    }

    private void startTrack(AudioItem item) {
        // The previous player is released first, so at most one player exists at a time.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        // Each new player's callbacks point at this service's onPrepared, onCompletion and
        // onError.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one; e.g. folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource keeps its own reference to the descriptor, so closing it here
                // doesn't stop playback.
                afd.close();
                streaming = false;
            } else {
                // A remote track plays from its downloaded copy when a file exists at the path
                // AudioCacheMap generates for its uri; otherwise it plays from the URL.
                File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // State, track change and title are broadcast before prepareAsync, so screens show
            // Preparing until onPrepared switches to Playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable file or a rejected data source ends here; when the
            // exception has no message, the uri is reported instead.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // prepareAsync returns at once, so playback begins only here.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track follows the play order and repeat mode; at the end of the list with repeat
     * off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // what and extra aren't reported; the message uses the current title, or an empty one when
        // there is no item. Returning true marks the error as handled, so MediaPlayer doesn't also
        // call onCompletion.
        fail(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void fail(String message) {
        // Unlike stop, fail keeps the now-playing text; the Stopped state is broadcast before the
        // error.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void pause() {
        // In Preparing, Paused or Stopped this does nothing, so a pause sent during preparation is
        // lost and onPrepared still starts playback.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The empty text clears the now-playing line that startTrack set.
        broadcastNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void seekTo(int position) {
        // Only a prepared player in Playing or Paused seeks; otherwise nothing is sent.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Each change is written to the held playlist's playerState as well as being broadcast.
        if (playlist != null) playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // This service always sends player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasTrack() {
        // A Stopped service that still remembers its last item counts as having no track, so
        // getTitle falls back to no_track after stop or fail.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    String getTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Preparing or playing.
     */
    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Playing from the network rather than from an asset or a downloaded file.
     */
    boolean isStreaming() {
        // False once stopped, even if the last track was streamed.
        return hasTrack() && streaming;
    }

    /**
     * In milliseconds; -1 when nothing is loaded.
     */
    int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // Like getPosition, -1 unless the player is Playing or Paused.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Written to both places, so the mode carries over to playlists set later and still reads
        // back while the current playlist is held.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        // The held playlist's mode is reported over the service's own.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.PlayOrder getPlayOrder() {
        // With no playlist held, sequential order is reported.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
