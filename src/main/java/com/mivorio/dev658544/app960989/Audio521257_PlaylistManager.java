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
 * Runs the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread, and
 * reports results through local broadcasts. Each status change is also written to shared
 * preferences, so the static getters can read the last state without a running instance.
 */
public class Audio521257_PlaylistManager extends IntentService 
{
    /**
     * Shared by all instances. It is replaced only by setCurrentPlaylist or after a successful load or
     * expansion, so a failed attempt keeps the previous playlist.
     */
    private static Playlist playlist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it must stay
     * volatile.
     */
    private volatile boolean cancelled;

    public Audio521257_PlaylistManager()
    {
        super("Audio521257_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio521257_PlaylistManager.playlist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return playlist;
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
        // A loader that is writing while the status is SAVING is left running, so a save is not
        // cut short when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && 
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach a loader or expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null)
        {
            String action = intent.getAction();
                
            if ("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, so onHandleIntent must accept it and do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String NO_FILENAME = "";

        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.LOAD".equals(action))
            {
                boolean broadcastResult = false;
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours. createLoadIntent passes 0, and
                // loadPlaylist treats 0 as no age limit.
                long freshenPeriod = intent.getLongExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A null filename and an empty filename are both rejected the same way.
                if (filename == null || NO_FILENAME.equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);                        
                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(filename, freshenPeriod);
                    
                    // Cancellation is checked before the result. A cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                        
                    }
                    else if (newPlaylist == null)
                    {
                        // This path sends PLAYLIST_NOT_LOADED, not ERROR. The STATUS extra carries
                        // the reason loadPlaylist set, such as STALE or NOT_FOUND.
                        Intent resultIntent = new Intent();         
                        resultIntent.setAction("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(resultIntent);                        
                    }
                    else
                    {
                        broadcastResult = true;
                    }
                    
                    if (broadcastResult && newPlaylist != null)
                    {
                        Intent resultIntent = new Intent();         
                        resultIntent.setAction("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is assigned before sending, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        playlist = newPlaylist;                        
                        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);                        
                    }                    
                }
            }
            else if ("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist newPlaylist = null;
                
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so that a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                final Playlist playlist = Audio521257_PlaylistManager.playlist;
                
                if (playlist != null)
                {
                    // Every resource id must be supplied. A missing extra gives 0, which is not a
                    // valid string-array resource for getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
                    boolean broadcastResult = false;
    
                    // An empty filename turns saving off. A null filename does not, and then
                    // savePlaylist ends in ERROR_SAVING.
                    boolean saveAfterExpansion = NO_FILENAME.equals(filename) ? false :
                            intent.getBooleanExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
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
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            
                            if (expander != null)
                            {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);

                                // The metadata is copied so the expanded playlist keeps the source
                                // playlist's folder, load mode, playback order and repeat mode.
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.playbackOrder = playlist.playbackOrder;
                                expander.repeatMode = playlist.repeatMode;                                
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();                                
                            }
                        }
                    }
                    
                    // If no expander was built, newPlaylist is null and the result is
                    // ERROR_EXPANDING. An expander cancelled mid-build reports CANCELLED_EXPANDING
                    // whatever it returned.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (newPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);                        
                        }
                        else
                        {
                            broadcastResult = true;
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                                                
                    }
                    
                    if (broadcastResult && newPlaylist != null)
                    {
                        Intent resultIntent = new Intent();         
                        resultIntent.setAction("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist is published before the broadcast, so receivers see the
                        // expanded playlist through getCurrentPlaylist.
                        Audio521257_PlaylistManager.playlist = newPlaylist;                        
                        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                    
                    // A save runs only after a successful expansion. Its SAVED or ERROR_SAVING
                    // status then replaces EXPANDED.
                    if (broadcastResult && saveAfterExpansion)
                    {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If the static playlist is null or the filename is missing, the result is
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
     * records the reason, except that cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long freshenPeriod)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the read's own duration is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename); 
                
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a period of 86400000 and a timestamp written 25 hours ago, the
                    // age is 90000000 and the file is STALE. A negative age means the timestamp
                    // lies in the future, and that also counts as stale.
                    long age = now - loader.timestamp;                         
                    
                    if (freshenPeriod > 0 && (age < 0 || age > freshenPeriod))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else 
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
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
        }
    
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);                
            // The field is replaced so CANCEL can reach this loader. onDestroy skips it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);                
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    
        // Every failure path, including invalid arguments, ends here with ERROR_SAVING and an
        // error broadcast.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);                
            broadcastError(filename, null);                        
        }
    }

    /**
     * Set status, and save in the shared preferences.  The saved status will
     * persist across invocations of the playlist manager, so this will tell
     * you the most recent state of the service.
     * 
     * @param status {@link PlaylistStatus} the status that the service is now
     * in. 
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    /**
     * Store status in the shared preferences.
     * 
     * @param storageKey The string constant to use as the key in the shared
     * preferences.
     * @param status {@link PlaylistStatus} the status to store.
     */
    private void storeStatus(String storageKey, PlaylistStatus status)
    {
        // Mode 0 is MODE_PRIVATE. The file name must match the one read by getStatus.
        final SharedPreferences sharedPreferences = 
            getSharedPreferences("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager", 0);
        
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor ed = sharedPreferences.edit();
            
            if (ed != null)
            {
                ed.putString(storageKey, status.name());
                // commit writes synchronously. getStatus called from another component right after
                // this sees the new value.
                ed.commit();                
            }
        }
    }
    
    /**
     * Get the most recent PlaylistStatus stored in the shared preferences.
     * 
     * @return The most recently saved PlaylistStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = 
            contextWrapper.getSharedPreferences("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager", 0);
        
        if (sharedPreferences != null && 
            sharedPreferences.contains("STATUS"))
        {
            // Stored names must match PlaylistStatus constants. If a constant is renamed, valueOf
            // throws on an old stored value.
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Returns true if the service is expanding a playlist.
     * 
     * @return true if the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // This reads the persisted status. If the process ended mid-expansion, it keeps reporting
        // EXPANDING until a new status is written.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is loading or expanding a playlist.
     * 
     * @return true if the service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is saving or expanding a playlist.
     * 
     * @return true if the service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an Intent that starts this service to load a playlist from a
     * file.
     * 
     * @param context The Context to base the Intent on.
     * @param filename The name of the file containing the playlist to load.
     * @return The fully configured {@link Intent}.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(
                "com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.action.LOAD",
                null, context, Audio521257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check, so any readable file is loaded whatever its
        // age.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    
    /**
     * An internal method for broadcasting the successful saving of a playlist.
     * 
     * @param filename The name of the file where the playlist was written.  
     */
    private void broadcastSaved(final String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(resultIntent);        
    }

    /**
     * An internal method for broadcasting errors loading, expanding or saving
     * playlists. In addition to the most recent playlist status, it can also
     * add the playlist id and filename to the intent, to enable the UI (for
     * example) to take some action based on which particular one raised the
     * error.
     * 
     * @param filename The name of the file being loaded from or saved to.
     * @param playlistId The ID of the playlist being loaded, expanded or saved.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field at the moment of the call, which is the reason for the error.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcaster.sendBroadcast(intent);        
    }
    
    /**
     * The prefix of this service's action and broadcast strings.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast string in this class starts with this prefix.
        return "com.mivorio.dev658544.app960989.Audio521257.PlaylistManager.";
    }
}
