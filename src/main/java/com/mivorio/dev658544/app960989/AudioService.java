/*
 * Plays a Playlist's tracks one MediaPlayer at a time and tells the screens of each change by
 * local broadcast. onStartCommand routes the actions: play and playTrack choose a track, or wait
 * for a list to load. startTrack builds a fresh player, and the player's callbacks then lead to
 * onPrepared, advance or fail. The static onPlaylistLoaded and onPlaylistExpanded hooks reach the
 * running instance and post their work to its main-thread handler, so the list, player and state
 * are only touched from the main thread. The state is mirrored into the held Playlist so code that
 * holds the list can read it.
 */
package com.mivorio.dev658544.app960989;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist on a MediaPlayer. Screens bind to it (action START) to hand it their list and
 * read its state, and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions with startService,
 * so playback goes on after they unbind. It tells of every change with a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in extra STATE.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public static final String ACTION_START = "com.mivorio.dev658544.app960989.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev658544.app960989.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev658544.app960989.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev658544.app960989.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev658544.app960989.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev658544.app960989.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev658544.app960989.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev658544.app960989.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev658544.app960989.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev658544.app960989.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev658544.app960989.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.mivorio.dev658544.app960989.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev658544.app960989.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev658544.app960989.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev658544.app960989.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev658544.app960989.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev658544.app960989.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev658544.app960989.extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the managers' hooks; null when there is none. */
    private static volatile AudioService instance;

    /**
     * Tracks that failed one after another and were skipped. Playback stops when every track of
     * the list has failed; a track that plays, or a user command, starts the count again.
     */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private Playlist playlist;
    /**
     * Used only while no list is held; once a list exists, getRepeatMode reads the list's own
     * field instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A PLAY for a list the service does not hold waits for it while this is true. */
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingIndex hold the list id and track index of a PLAY that waits for
     * its list; playLoaded compares against the id and plays the index.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by a playlist manager's worker thread with a freshly loaded list. It finishes a PLAY
     * that waits for this list.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The instance is read once into a local so it cannot turn null between the check and the
        // post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // The handler was created in onCreate on the main thread, so playLoaded runs there and
            // not on the manager's worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with a newly expanded list. A service holding
     * the list of the same id takes the expanded one, as the screens do on the expanded broadcast.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.isSameAs(service.playlist)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        // Set here and cleared in onDestroy; while it is null the static hooks drop their list.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced this one, so a late onDestroy does not
        // cut off the running service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a screen binds again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE during Preparing is ignored, and the track
            // still starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // An empty list or no list makes PREVIOUS do nothing, while NEXT in that case stops
            // the service.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                startTrack();
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it; a
        // screen has to start it again.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a list the service does not hold (as after a download) sends the list's load
     * intent and plays when the manager hands the list to onPlaylistLoaded.
     */
    private void play(Intent intent) {
        // -1 means the list's current track, as playTrack reads it.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // E.g. a held list "a" and a PLAY naming "b" store "b" and its index, then return; a PLAY
        // with no id, or with the held id, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown right away, while the list is still loading.
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load can no longer happen, so the wait is dropped; with no load intent
                    // at all, autoPlay stays true until some load of that id arrives.
                    autoPlay = false;
                }
            }
            return;
        }
        playTrack(index);
    }

    private void playLoaded(Playlist loaded) {
        // A loaded list with another id is ignored and the wait goes on.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            playTrack(pendingIndex);
        }
    }

    /**
     * Plays the track at index, or the current one for -1. The track already loaded resumes.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Only Playing and Paused count as a loaded track, so a track still preparing is started
        // again from scratch.
        if (hasTrack() && playlist.getItem(index).isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    /**
     * Prepares the list's current track: an asset from the playlist folder, anything else
     * streamed from its URL.
     */
    private void startTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // An empty or null title falls back to the uri.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() != 0
                ? currentItem.title : currentItem.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "Audio521251/playlist_1" and uri "a.mp3" open
                // "Audio521251/playlist_1/a.mp3"; an empty folder opens the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() != 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed in finally, so it is closed even when setDataSource
                    // throws.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation continues in the background; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepared ends the run of failures.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AdvanceReason.TRACK_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance a second time.
        return true;
    }

    /**
     * Reports the failed track and skips it, as long as not every track has failed.
     */
    private void fail() {
        releasePlayer();
        Intent error = new Intent(BROADCAST_ERROR);
        // nowPlayingText was set in startTrack, so it still names the failed track.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText));
        broadcast(error);
        retryCount++;
        // E.g. with 3 tracks that all fail, retryCount reaches 1 and 2 and each time skips on; at
        // 3 playback stops. No list stops at once.
        if (playlist != null && retryCount < playlist.size()) {
            // The skip takes the same path as a track that ended.
            advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        } else {
            stop();
        }
    }

    private void advance(Playlist.AdvanceReason reason) {
        // When the list's advance returns false, or there is no list, playback stops.
        if (playlist != null && playlist.advance(reason)) {
            startTrack();
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service lives on while screens are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state too, so code that holds only the list can read it.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * May be null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list; a track that plays goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        // The player and currentItem are left alone, and the new list does not take on the
        // service's repeatMode field.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * These getters and the ones that follow give holders of the instance the action strings, so
     * they can build the intents they send with startService.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A prepared track is loaded: position, duration and now-playing text hold.
     */
    public boolean hasTrack() {
        // Preparing is left out because the player is not yet prepared, so its position and
        // duration cannot be used.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The loaded track comes from the network, not from the app's assets.
     */
    public boolean isStreaming() {
        // hasTrack is checked first, so currentItem is never null here.
        return hasTrack() && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last loaded; null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when no track is loaded or it has no end.
     */
    public int getDuration() {
        // MediaPlayer gives -1 when no duration is known, as for a live stream.
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position and is sent at once, without waiting
            // for the seek to finish.
            player.seekTo(position);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(changed);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list, the last mode given to setRepeatMode is returned, starting at OFF.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // With no list, SEQUENTIAL is reported.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }
}
