/*
 * Runs playlist loading, expanding and saving as queued background work, each started by an intent
 * whose action picks the step and whose extras carry the file name, maximum age and resource ids.
 * Results leave through local broadcasts and through the static current playlist, which a
 * successful load or expansion replaces and which the expand and save actions then read, so a load
 * or setCurrentPlaylist must come first. Each step records its status both in a volatile field and
 * in a private preferences file that the static query methods read. A cancel intent is handled in
 * onStartCommand so it can flag the running loader or expander.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521317_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and thread. It is written by setCurrentPlaylist, broadcastLoaded
     * and broadcastExpanded, and read by the expand and save actions. It outlives the service
     * stopping for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    private static final String	PREFERENCES_FILE = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev658544.app960989.Audio521317.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    private static final long MILLISECS_PER_DAY = 86400000L;

    private LocalBroadcastManager broadcaster = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and broadcastNotLoaded copy its
     * name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save so that cancel and onDestroy can reach it.
     * Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;


    public Audio521317_PlaylistManager()
    {
        super("Audio521317_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so the file write can finish. Only a load still pending or
        // running is marked cancelled here.
        if ((status != PlaylistStatus.SAVING) && (storage != null))
        {
            if (storage.isPending() || storage.isRunning())
            {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Checked here, on the main thread, because onHandleIntent handles intents one at a
            // time on a worker thread, so a queued cancel would only run after the work it should
            // stop.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent matches no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day. createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);
                // A missing or empty name is reported with status ERROR_LOADING and no load is
                // attempted.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over whatever status loadPlaylist set, so a cancelled load
                // never sends the loaded broadcast, even when a playlist was built.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result means stale, missing or failed. The not-loaded broadcast carries
                // that status so receivers can tell which.
                if (playlist != null)
                {
                    broadcastLoaded(fileName, playlist);
                } else
                {
                    broadcastNotLoaded(fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared current playlist, and its id is kept for the
                // error broadcasts below.
                final Playlist loader = currentPlaylist;
                if (loader == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loader.id;
                // Each id names a string array resource. The four arrays are read and handed to
                // the expander together.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a file name of "" gives false whatever the flag. A missing name gives
                // null, which passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpansion = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loader.id);
                    return;
                } else
                {
                    if (loader != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding so that a cancel arriving
                            // meanwhile can stop it.
                            expander = new Playlist.PlaylistExpander(loader.id, loader.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Copied from the source playlist so the expanded one keeps its
                                // folder, load mode, playback order and repeat mode.
                                expander.folder = loader.folder;
                                expander.loadMode = loader.loadMode;
                                expander.playbackOrder = loader.playbackOrder;
                                expander.repeatMode = loader.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expand is reported as CANCELLED_EXPANDING even if a playlist
                // came back.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the audio service is notified first, then the broadcast replaces the
                // current playlist, and only then does the optional save run, on this same worker
                // thread.
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (saveAfterExpansion)
                    {
                        savePlaylist(playlist, fileName);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current now. A null playlist or an empty name ends in
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // during the load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // Taken before reading, so the age is measured from the moment the load started.
                final long now = System.currentTimeMillis();
                storage.load(this, fileName);
                // A cancelled load returns null without changing the LOADING status;
                // onHandleIntent then sets CANCELLED_LOADING.
                if (storage.isCancelled() || storage.hasFailed())
                {
                    if (storage.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge 86400000 and timestamp two days before now gives age 172800000.
                // That exceeds maxAge, so the status is STALE and null is returned. A negative
                // age, with timestamp in the future, is also stale.
                final long age = now - storage.timestamp;
                // A maxAge of zero or less accepts any timestamp, including one in the future.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                {
                    playlist = storage.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service hears of the new playlist before the loaded broadcast is
                    // sent by the caller.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                {
                    // really old or timestamp wasn't valid
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e)
            {
                // Caught before its parent IOException so that a missing file is told apart from a
                // read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist currentPlaylist, String fileName)
    {
        // The parameter shadows the static field of the same name, so the playlist passed in is
        // saved, which after an expansion is the expanded one.
        if (currentPlaylist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because the expand path arrives here with status EXPANDED. The SAVING status
        // also keeps onDestroy from cancelling the loader during the write.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built from the playlist to be saved and replaces any loader left from a
        // load.
        storage = new Playlist.PlaylistLoader(currentPlaylist);
        if (storage == null)
        {
            return;
        }

        try
        {
            storage.save(this, fileName);
            // The status is stored before the broadcast, so a receiver calling getStatus already
            // sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes to the volatile field, for this instance's broadcasts, and to the
     * preferences file, for getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences == null)
        {
            return;
        }

        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
        {
            return;
        }

        editor.putString(key, value.name());
        // commit blocks until the write finishes. That is acceptable because setStatus is only
        // reached from the worker thread.
        editor.commit();
    }

    /**
     * Reads the status last stored by setStatus. With no preferences or no stored key it returns
     * UNKNOWN. Any caller holding a ContextWrapper can use it without a running service.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Compares the stored status with the in-progress states. A status left at LOADING or
     * EXPANDING by a service that ended mid-step still reads as in progress, since onDestroy
     * stores nothing.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastLoaded(final String fileName, final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published here, just before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist here means later save intents without their own
            // playlist save the expanded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The file name and id are added only when known. Load and save errors carry the file name,
     * expansion errors the playlist id, and the status tells which step failed.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521317_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check, so a saved playlist loads regardless of its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
}
