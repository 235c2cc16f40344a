/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that the rest of the package shares. Each
 * load, expand or save request sets a status. The status is held in memory and also written to
 * shared preferences, so other components can read it through the static getStatus helpers even
 * when the service is not running. Results are announced as local broadcasts that carry the
 * status, filename or playlist id. Cancel intents are handled at once in onStartCommand and set
 * flags that the worker checks after loading or expanding returns.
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

public class Audio521262_PlaylistManager extends IntentService
{
    /**
     * Common prefix for the broadcast and action names below; getActionPrefix returns it.
     */
    private static final String ACTION = "com.mivorio.dev658544.app960989.Audio521262.PlaylistManager.";

    /**
     * Status is kept in this private preferences file so it outlives any one service instance.
     */
    private static final String PREFERENCES_FILE = "com.mivorio.dev658544.app960989.Audio521262.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_PREFIX = ACTION + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extras use a different prefix from ACTION, without the Audio521262 segment, so receivers
     * must use these constants rather than build names from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989." + "PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Load uses one day when this extra is absent. Zero or a negative value turns off the age
     * check, and createLoadIntent always sends zero.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set after a successful load or expand, and read as the source for expand and save. It is
     * static, so it is shared with package callers through the accessors below.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write to these
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and checked by load and expand. Nothing in this class resets
     * it.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError reads this field, so every error path calls setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521262_PlaylistManager()
    {
        super("Audio521262_PlaylistManager");
    }

    /** The service is starting.  */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Called when the service is stopped. This is where we clean up our resources. */
    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, because savePlaylist reuses the playlistLoader
        // field for the save and this keeps it from being marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here on the main thread so they are not queued behind running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping leads to onDestroy, which cancels again any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The cancel intent still goes to super, so it is also queued and reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename ends the request with ERROR_LOADING. A null name is then
            // left out of the broadcast.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
            // The cancel check comes before the result is used, so a playlist that loaded just as
            // cancel arrived is thrown away. A cancelled expander from earlier work also counts.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                          || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null means loadPlaylist already set the reason, for example STALE when the saved
            // copy is older than the allowed age, NOT_FOUND or ERROR_LOADING. The reason is sent
            // as EXTRA_STATUS.
            if (playlist == null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null)
            {
                // Announce the newly loaded playlist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from whatever playlist is current when this request starts.
            Playlist playlist = currentPlaylist;
            String clonedPlaylistId = null;
            Playlist newPlaylist = null;
            if (playlist != null)
            {
                clonedPlaylistId = playlist.id;
                // Resource ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, but savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the source id and title here, and the four settings
                        // below, so the new playlist keeps the original's folder, load mode, order
                        // and repeat mode while its tracks come from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null)
                        {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.loadMode = playlist.loadMode;
                            playlistExpander.playbackOrder = playlist.playbackOrder;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived while expanding discards the result even if a playlist was
                // built.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, clonedPlaylistId);
                    return;
                }
                if (newPlaylist != null)
                {
                    // Playlist expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is given the new playlist only after expansion succeeded,
                    // and before it is announced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is swapped before the broadcast so receivers see the
                        // expanded one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status goes on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(newPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, clonedPlaylistId);
                }
            }
            else
            {
                // With no current playlist there is nothing to expand, and the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a missing filename makes savePlaylist report
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a built playlist only when the loader finishes without being cancelled or failing
     * and its timestamp is within the allowed age. Otherwise it returns null and sets STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;
        try
        {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long msCurrent = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                long age = msCurrent - playlistLoader.timestamp;
                // With the one-day default of 86,400,000 ms, a timestamp two hours old gives an
                // age of 7,200,000 and is FRESH, while one 25 hours old is STALE. A timestamp in
                // the future gives a negative age, which is STALE unless the limit is zero or
                // less.
                if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds))
                {
                    playlist = playlistLoader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader for writing and stores it in playlistLoader, where a cancel
     * request can mark it. SAVED is set and broadcast only after the write returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if (playlist == null || saveFilename == null || "".equals(saveFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }
        try
        {
            playlistLoader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveFilename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * Every change is persisted at once, so the static getStatus readers in other components
     * follow the service's progress.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name does not match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            value = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return value;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These status checks read the persisted value, so they work from any ContextWrapper without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check, so a saved playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status so receivers can tell which step failed. Filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the bare ACTION prefix, not the broadcast prefix, so receivers must append
     * "broadcast." themselves or use the BROADCAST_ constants.
     */
    public static String getActionPrefix() {
        return ACTION;
    }
}
