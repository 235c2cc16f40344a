/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, and
 * reports each outcome to in-process listeners through local broadcasts. LOAD reads a file into a
 * playlist and checks its age. EXPAND rebuilds the shared playlist from four parallel string-array
 * resources. SAVE writes the shared playlist to a file. The static sharedPlaylist hands the result
 * of one action to the next, and every status change is also written to private preferences so
 * other components can poll it through readStatus. CANCEL is handled on the main thread in
 * onStartCommand, which flags the in-flight loader or expander so the worker reports a
 * cancellation instead of a result.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued and handled in arrival order by onHandleIntent, so only one load, expand or
 * save runs at a time; only CANCEL bypasses the queue.
 */
public class Audio521442_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names are built from getActionPrefix during class initialisation,
     * so they always share its prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The empty string counts the same as a missing filename when checking for a usable file.
     */
    private static final String VALUE_DEFAULT_STRING = "";
    /**
     * The default age limit of one day applies only when a LOAD request carries no max-age extra.
     */
    private static final long VALUE_DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final int VALUE_DEFAULT_RES_ID = 0;
    private static final boolean VALUE_DEFAULT_SAVE_AFTER_EXPANDING = false;

    private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521442.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Created in onCreate, so it is available before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader, expander, cancel flag and status are written on the worker thread and read or
     * written on the main thread by onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Once set by CANCEL, this flag stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521442_PlaylistManager() {
        super("Audio521442_PlaylistManager");
    }

    // Shared playlist
    private static Playlist sharedPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save must not be flagged as cancelled; savePlaylist reuses the loader field
        // for the save, so the loader is left alone while the status is SAVING.
        if(status != PlaylistStatus.SAVING){
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if(builder != null){
            if(builder.isPending() || builder.isRunning()){
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(builder != null){
                    builder.cancel();
                }
                // The intent is still passed to the superclass below and queued, but
                // onHandleIntent does nothing for CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, VALUE_DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || VALUE_DEFAULT_STRING.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Don't report a result if loading or expanding was cancelled
                    if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist published by the last successful load
                // or expand, not from anything in the intent.
                final Playlist sourcePlaylist = sharedPlaylist;
                String playlistId = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    playlistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, VALUE_DEFAULT_RES_ID);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, VALUE_DEFAULT_RES_ID);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, VALUE_DEFAULT_RES_ID);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, VALUE_DEFAULT_RES_ID);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then rejects it, so
                    // the request ends with ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !VALUE_DEFAULT_STRING.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, VALUE_DEFAULT_SAVE_AFTER_EXPANDING);
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source id and title, and the next four
                            // assignments copy folder, load mode, playback order and repeat mode,
                            // so the expanded playlist keeps the source's identity and settings.
                            builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                // The four arrays are passed to expand as parallel lists, one
                                // entry per track.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.folder = sourcePlaylist.folder;
                                builder.loadMode = sourcePlaylist.loadMode;
                                builder.playbackOrder = sourcePlaylist.playbackOrder;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the null test so that a cancel during expansion is reported
                    // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if(builder != null && builder.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else  if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before listeners get the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding){
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last published by a load or an expand; if there is
                // none, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is managed through onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, was not cancelled, has not failed and passes
     * the age check; in every other case it returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - (loader.timestamp);
                    // A max age of zero or less turns the check off, which is how createLoadIntent
                    // loads regardless of age. With the default of 86,400,000 ms, a timestamp
                    // 90,000,000 ms before now gives an age above the limit and marks the playlist
                    // STALE. A timestamp later than now gives a negative age and is also treated
                    // as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass, and a missing file should report NOT_FOUND rather than a
                // generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every outcome sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status
     * ERROR_SAVING for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean success = false;
        if (playlist != null && filename != null && !VALUE_DEFAULT_STRING.equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to write; onDestroy tells
            // it apart from a load by the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!success){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is persisted immediately, so the stored status follows the in-memory status step
     * by step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null){
                prefEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after a broadcast arrives sees the status that came with it.
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back with
     * valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)){
            final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses a max age of 0, which turns off the staleness check in loadPlaylist, so a playlist of
     * any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers tell cancellation from failure by EXTRA_STATUS, which holds the status set just
     * before this call; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, because the public action and broadcast constants call it while the class is being
     * initialised.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev658544.app960989.Audio521442.PlaylistManager.";
    }
}
