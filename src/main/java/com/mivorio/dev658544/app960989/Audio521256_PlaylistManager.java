package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @class Audio521256_PlaylistManager
 * @desc IntentService to load, expand, and save Playlist objects
 */
public class Audio521256_PlaylistManager extends IntentService {


    /**
     * Static, so it outlives this service instance. LOAD sets it, EXPAND reads it and replaces it
     * with the expanded playlist, and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the IntentService worker thread. The same field holds the loader for both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    // Set in onStartCommand when a CANCEL intent has been received,
    // so that onHandleIntent can tell that the work has been cancelled.
    private volatile boolean cancelled;

    /**
     * Mirrors the status last persisted by setStatus. It is read on the main thread in onDestroy
     * and copied into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // local broadcaster used to report the playlist status
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    /**
     * @fn Audio521256_PlaylistManager()
     * @desc constructor that calls the superclass with the name to use for this service
     */
    public Audio521256_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio521256_PlaylistManager");
    }


    /**
     * @fn    setCurrentPlaylist
     * @param playlist the playlist to set as current
     * @desc set the currentPlaylist to this playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * @fn onCreate
     * @desc callback invoked once when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per instance. onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * @fn onDestroy
     * @desc callback invoked once when the service is destroyed
     */
    @Override
    public void onDestroy() {

        // unless we're saving, cancel the loader if it has started but
        // not finished.  An expander that has started but not finished
        // is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses playlistStore, so while SAVING this field holds the saving
            // loader, which must not be cancelled.
            if (playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
                // Setting state to CANCELLED is how the loader is cancelled, the same as in
                // onStartCommand.
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Runs after the cancel flags are set, so the worker sees them when its current call
        // returns.
        super.onDestroy();
    }

    /**
     * @fn onStartCommand
     * @desc Called by the system every time a client explicitly starts
     * the service by calling startService(Intent), providing the arguments it supplied and
     * a unique integer token representing the start request.  A CANCEL intent is handled
     * here right away, so that it can stop the work in progress.
     * @param intent the intent used to start the service
     * @param flags indicate additional information about the start request
     * @param startId a unique integer representing this request
     * @return the value returned by IntentService.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {

        final String action = intent.getAction();

        // CANCEL is acted on here rather than in onHandleIntent, because that method handles
        // intents one at a time on the worker thread. A queued CANCEL would only run after the
        // work it is meant to stop.
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            // Nothing in this class ever clears this flag. Every later LOAD or EXPAND on this
            // instance reports a cancelled status.
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // With no start id, stopSelf stops the service even if other intents are still queued,
            // and onDestroy follows.
            stopSelf();
        }
    }

    // Every intent, including CANCEL and null, goes on to IntentService and is queued. A CANCEL
    // that reaches onHandleIntent does nothing there.
    return super.onStartCommand(intent, flags, startId);
}


    /**
     * @fn onHandleIntent
     * @desc Called for each intent received by this service.  Based upon the
     *       intent action (LOAD, EXPAND, SAVE, CANCEL) it calls the appropriate
     *       logic to perform the service.
     *
     * @param intent the intent received by the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // update the status to loading
                setStatus(PlaylistStatus.LOADING);

                // get the filename and max age into local variables
                String filename = intent.getStringExtra(
                                    "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");

                // The default is 24*60*60*1000 = 86,400,000 ms, which still fits in an int before
                // widening to long. createLoadIntent always supplies 0, which turns the age check
                // off.
                long maxAgeMillis = intent.getLongExtra(
                                    "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    (24 * 60 * 60 * 1000));     // default to 1 day

                // broadcastError leaves out the FILENAME extra when filename is null.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // load the playlistStore
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // if the loading was cancelled while the playlistStore was
                    // being loaded, then report it and return
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                                    (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING even if a playlist came back. An expander still
                        // cancelled from an earlier EXPAND also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        // broadcast the fact that the playlist loaded
                        if (playlist != null) {

                            // currentPlaylist changes only on a successful load.
                            Intent newIntent = new Intent();
                            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // update the static current playlist to this playlist
                            currentPlaylist = playlist;

                            // add the filename and playlist id to the intent
                            newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
                            newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(newIntent);
                        }

                    } else {

                        // else playlist was null, so report the error
                        Intent newIntent = new Intent();
                        // STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(newIntent);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                // update the status to expanding since we're starting to expand
                setStatus(PlaylistStatus.EXPANDING);

                // the current playlist is the one to expand
                Playlist playlist = currentPlaylist;
                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // Captured up front so the error broadcasts below carry the id.
                    String playlistId = playlist.id;

                    // All four resource ids must be supplied. A missing extra yields 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(
                                        "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID",
                                        0);

                    int titlesResId = intent.getIntExtra(
                                        "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID",
                                        0);

                    int descriptionsResId = intent.getIntExtra(
                                        "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0);

                    int trackTypesResId = intent.getIntExtra(
                                        "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        0);

                    String filename = intent.getStringExtra(
                                        "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test. saveAfterExpanding can then be true, and
                    // savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                            "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                             false);
                    }

                    Playlist expandedPlaylist = null;

                    // if cancelled, don't expand, so the expanded playlist stays null
                    if (cancelled) {

                        // The cancellation is reported once, and the checks after the
                        // expansion do not run for this case.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        expandedPlaylist = null;    // Not needed, but makes the flow clear
                        return;

                        // else not cancelled and playlist is not null
                    } else if (playlist != null) {

                        // get the resources (so we can find the track information)
                        Resources resources = getResources();
                        // A null resources object leaves expandedPlaylist null, which ends in
                        // ERROR_EXPANDING below.
                        if (resources == null) {

                            // no resources to read the track information from
                            expandedPlaylist = null;

                        } else {

                            // else we got a resources object, so create an
                            // expander object and start it expanding
                            expander = new Playlist.PlaylistExpander(
                                            playlist.id,
                                            playlist.title);

                            // if we got the expander then expand the playlist
                            if (expander != null) {

                                // get the expand data from the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy over the playlist details the expander needs
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.playbackOrder = playlist.playbackOrder;
                                expander.repeatMode = playlist.repeatMode;

                                // expand the data and get the expanded playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            } else {

                                // else expander could not be allocated
                                expandedPlaylist = null;
                            }
                        }
                    }


                    // if the expander was created and cancelled (regardless of playlist)
                    if (expander != null && expander.isCancelled()) {

                        // Checked before the result, so a cancel from onStartCommand or onDestroy
                        // wins even if build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null)  {

                        setStatus(PlaylistStatus.EXPANDED);

                        // pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the fact that the playlist expanded
                        if (expandedPlaylist != null) {

                            // currentPlaylist is replaced by the expanded playlist, so a later
                            // SAVE writes the expanded version.
                            Intent newIntent = new Intent();
                            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // update the static current playlist to the expanded playlist
                            currentPlaylist = expandedPlaylist;

                            // add the expanded playlist id to the intent
                            newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcaster.sendBroadcast(newIntent);
                        }

                        //  save the playlist, if requested to do so
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. savePlaylist then overwrites the
                            // persisted status with SAVING and then SAVED or ERROR_SAVING, so
                            // readStatus no longer returns EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        // Reached when resources were null or when build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // update the status to saving
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist, using the given filename
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // cancelling is handled in onStartCommand

            }
        }
    }


    /**
     * @fn loadPlaylist
     * @desc Creates a PlaylistStore and tries to load the playlist from the given filename.
     *
     * @param filename the filename to load the playlist from
     * @param maxAgeMillis the maximum age of the playlist before the data is considered stale
     * @return Playlist containing the playlist information loaded (if successful, null if
     * not)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // create the store and use it to load the playlist from the given filename *BLOCKING*
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // Taken before the blocking load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                // Blocks the worker thread. It can throw FileNotFoundException or IOException.
                playlistStore.load(this,
                                filename);

                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. A negative age, meaning the
                    // timestamp is later than now, counts as stale. For example, with the
                    // 86,400,000 ms default, a playlist saved 25 hours ago has age 90,000,000 and
                    // is STALE.
                    if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // A stale playlist is not created, so null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the loaded playlist
                        playlist = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException. Its catch must come first or
                // NOT_FOUND is never set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the load was cancelled, failed, was stale or found no file.
        return(playlist);
    }


    /**
     * Saves through a fresh loader wrapping the playlist. A null playlist or a null or empty
     * filename goes straight to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = (playlist != null && filename != null && !"".equals(filename));
        if(saved) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore. While the status is SAVING, onDestroy leaves this loader
            // alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this,
                        filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                // Falls through to the ERROR_SAVING path below.
                saved = false;
                e.printStackTrace();
            }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * @fn createLoadIntent
     * @param context the context of the new intent
     * @param filename the filename to load
     * @desc return an Intent that can be used to load a playlist from a file
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                        null,
                                        context,
                                        Audio521256_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        // The long literal matters. getLongExtra returns its default for a value stored as an int,
        // which would bring back the one-day limit. A value of 0 loads the stored playlist
        // whatever its age.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return(intent);
    }


    /**
     * @fn setStatus
     * @param status the new status
     * @desc set the playlist manager status and persist it in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the status is persisted. broadcastError reads the field, so
        // callers must call setStatus before broadcasting.
        this.status = status;
        storeStatus("STATUS", status);
    }


    /**
     * @fn storeStatus
     * @param key the key for this shared preference value
     * @param status the playlist manager status to persist
     * @desc store the given value into shared preferences (for this service)
     */
    private void storeStatus(String key, PlaylistStatus status) {

        // This preferences name must match the one in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app960989.Audio521256.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * @fn readStatus
     * @desc returns the status of the playlist manager
     * @param contextWrapper a wrapper of the application or activity context
     * @return a status indicating the state the playlist manager is in.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // Returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev658544.app960989.Audio521256.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer an enum
            // constant. Renaming PlaylistStatus constants breaks previously stored values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }


    /**
     * @fn isExpanding
     * @desc returns a boolean indicating whether the playlist manager is in the expanding state
     * @param contextWrapper a wrapper of the application or activity context
     * @return boolean indicating whether the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, which nothing resets if the process dies mid-operation.
        return(Audio521256_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * @fn isLoadingOrExpanding
     * @desc returns a boolean indicating whether the playlist manager is loading or in the expanding state
     * @param contextWrapper a wrapper of the application or activity context
     * @return boolean indicating whether the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = Audio521256_PlaylistManager.readStatus(contextWrapper);

        return((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * @fn isSavingOrExpanding
     * @desc returns a boolean indicating whether the playlist manager is saving or in the expanding state
     * @param contextWrapper a wrapper of the application or activity context
     * @return boolean indicating whether the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = Audio521256_PlaylistManager.readStatus(contextWrapper);

        return((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    private void broadcastSaved(String filename) {

        Intent newIntent = new Intent();
        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the filename to the intent
        newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(newIntent);
    }


    /**
     * STATUS comes from the status field, so setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the status, and the filename and playlist id if given, to the intent
        newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            newIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(newIntent);
    }


    /**
     * @fn getActionPrefix
     * @desc return the prefix used by this service's actions and broadcasts
     *
     * @return String - the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        // Action and broadcast names are appended after the trailing dot. Extra keys use a
        // different prefix that lacks "Audio521256".
        return "com.mivorio.dev658544.app960989.Audio521256.PlaylistManager.";
    }


}
