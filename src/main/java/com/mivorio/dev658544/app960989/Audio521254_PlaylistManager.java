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
 * Loads, expands and saves playlists.
 *
 */
public class Audio521254_PlaylistManager extends IntentService {

	// the currently loaded playlist
	private static Playlist currentPlaylist = null;
	
	// the current playlist loader
	private volatile Playlist.PlaylistLoader loader = null;
	
	// the current playlist expander
	private volatile Playlist.PlaylistExpander expander = null;
	
	// indicator to cancel loading/expanding if not yet started when commanded
	private volatile boolean cancelled = false;
	
	// the manager for broadcasting messages locally
	private LocalBroadcastManager broadcastManager;
	
	// the action prefix
	private static final String ACTION_PREFIX = "com.mivorio.dev658544.app960989.Audio521254.PlaylistManager.";
	
	// the current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the playlist manager service.
     */
    public Audio521254_PlaylistManager() {
        // The name labels the single worker thread. Intents reach onHandleIntent one at a time, in
        // the order they were started.
        super("Audio521254_PlaylistManager");
    }
    
    /**
     * Sets the current playlist object.
     * @param playlist the playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// The playlist is static, so it outlives any one service instance and is shared by every
    	// caller in the process.
    	Audio521254_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Gets the current playlist object.
     * @return the current playlist object
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
    	super.onCreate();
		
		// get the broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	
    	// cancel reads if loading and saving wasn't started
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		// A loader that is saving is left running, so stopping the service does not cut a
    		// write short. Reads are cancelled through the loader's state.
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	// cancel reads if loading
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		// The expander is cancelled whatever the status is.
    		expander.cancel();
    	}
    	
    	// Cancellation is flagged before the superclass shuts down the worker thread.
    	super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// handle requests to cancel loads
    	if(intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
    		// set the cancelled flag
    		cancelled = true;
    		
    		// cancel reads if loading
        	if(loader != null) {
        		// This runs on the main thread, ahead of the queue, so a load or expand already
        		// running on the worker sees the cancel at once instead of after it finishes. The
        		// flag is never cleared, so later LOAD or EXPAND intents handled by this instance
        		// also end as cancelled.
        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	
        	// cancel reads if loading
        	if(expander != null) {
        		expander.cancel();
        	}
    		
    		// stop loading
    		stopSelf();
    	}
    	
    	// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// do nothing if no intent
		if(intent == null) return;
		
		// get the action
		String action = intent.getAction();
		
		// check actions
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			
			// set the status
			setStatus(PlaylistStatus.LOADING);
			
			// get the filename to load
			final String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
			
			// get the max age
			final long maxAge = intent.getLongExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// verify filename
			if(filename == null || "".equals(filename)) {
				// A null or empty filename is rejected before any loader is made. The error
				// broadcast omits the filename extra when it is null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the playlist
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// bail if loading cancelled
			if(cancelled || (loader != null && loader.isCancelled()) ||
					   (expander != null && expander.isCancelled())) {
				// Cancellation is tested before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// bail if no playlist
			if(playlist == null) {
				
				// notify that it was not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}

			// put the play list in the local variables
			if(playlist != null) {
				
				// send a broadcast that the playlist was loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist get the new one.
				Audio521254_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			
			// set the status
			setStatus(PlaylistStatus.EXPANDING);
			
			// flag for if it was expanded
			boolean expanded = true;
			
			// get the playlist to expand
			Playlist playlist = Audio521254_PlaylistManager.currentPlaylist;
			
			// bail if there is no playlist
			if(playlist == null) {
				// Expanding needs a loaded playlist. With none, the error broadcast carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is kept so every later error broadcast can name the playlist.
			final String playlistId = playlist.id;
			
			// get the resource ids
			int filesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			// get the filename to save to after loading
			final String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving. A null one does not, and savePlaylist then
			// reports ERROR_SAVING after the expansion.
			final boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			// the expanded playlist
			Playlist expandedPlaylist = null;
			
			if(cancelled) {
				// report the cancellation, and nothing more
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {
				// expand the playlist
				Resources res = getResources();
				if(res != null) {
					// The expander is stored in the field before expanding, so onStartCommand and
					// onDestroy can cancel it from another thread.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null) {
						// Each resource id defaults to 0 when its extra is missing. 0 is not a
						// valid resource id, so getStringArray would throw
						// Resources.NotFoundException.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// Metadata not taken by the constructor is copied across, so the expanded
						// playlist keeps it.
						expander.folder = playlist.folder;
						expander.loadMode = playlist.loadMode;
						expander.playbackOrder = playlist.playbackOrder;
						expander.repeatMode = playlist.repeatMode;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// bail if cancelled
			if(expander != null && expander.isCancelled()) {
				// This is checked before the result, so a cancelled expansion is reported as
				// cancelled even if a playlist came back.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// update the service with the playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
			} else {
				// No resources, or the expander built nothing.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				expanded = false;
			}
			
			// bail if nothing to return
			if(!expanded) {
				broadcastError(null, playlistId);
				return;
			}
			
			// send a broadcast that the playlist was expanded
			if(expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one before receivers are told, and a
				// later SAVE writes this one.
				Audio521254_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// save if requested
			if(savePlaylist) {
				// Saving runs after the EXPANDED broadcast and moves the stored status on to SAVED
				// or ERROR_SAVING.
				savePlaylist(expandedPlaylist, filename);
			}
			
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			
			// set the status
			setStatus(PlaylistStatus.SAVING);
			
			// get the playlist to save
			final Playlist playlist = Audio521254_PlaylistManager.currentPlaylist;
			
			// get the filename to save to
			final String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
			
			// save the playlist
			savePlaylist(playlist, filename);
			
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			
			// nothing to do here, it's handled in onStartCommand
			
		}
	}

	/**
	 * Loads the playlist from the given file if it is not older than the max age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// create the playlist loader
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;
		
		Playlist playlist = null;
		
		try {

			// save the start time
			long startTime = System.currentTimeMillis();
			
			// load the playlist
			loader.load(this, filename);
			
			// bail if no success (do nothing if cancelled)
			if(loader.isCancelled() || loader.hasFailed()) {
				// A cancelled load returns without changing the status, which stays LOADING; a
				// failed one reports ERROR_LOADING.
				if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// get the age of the playlist
			long age = startTime - loader.timestamp;
					
			// check if the playlist is too old
			if(maxAge > 0 && (age < 0 || age > maxAge)) {
				// With the default 86400000 ms (24 hours), a file saved 25 hours ago has an age of
				// 90000000 and is stale. A negative age, from a saved time later than now, is
				// stale too. A maxAge of 0 or less skips the check.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// build the playlist
			playlist = loader.build(this);
			
			// set success status
			setStatus(PlaylistStatus.FRESH);
			
			// store the playlist for the service
			AudioService.onPlaylistLoaded(playlist);
			
		} catch(FileNotFoundException e) {
			// set not found status
			setStatus(PlaylistStatus.NOT_FOUND);
			// FileNotFoundException is a subclass of IOException, so its catch must come first. A
			// missing file reports NOT_FOUND, and other read errors report ERROR_LOADING.
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		
		return playlist;
	}
	
	/**
	 * Saves the playlist to the specified filename.
	 * @param playlist the playlist to save
	 * @param filename the filename to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// don't do anything silly...
		if(playlist == null || filename == null || "".equals(filename)) {
			// Nothing is written without a playlist and a non-empty filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// set the status
		setStatus(PlaylistStatus.SAVING);
		
		// create a playlist loader
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		
		// The loader field now holds this writer, and onDestroy leaves it running while the status
		// is SAVING.
		try {
			// save the playlist
			loader.save(this, filename);
			
			// set success status
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast that it was saved
			broadcastSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write broadcasts ERROR with only the filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast the error
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the manager.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the status extra of broadcasts. The stored copy lets getStatus answer
		// without a service instance.
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}
	
	/**
	 * Persists the current status parameters to preferences.
	 * @param key the status key
	 * @param value status value to store
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		
		// The file name is the action prefix without its trailing dot. It must match the name read
		// in getStatus.
		SharedPreferences savedValues = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(savedValues == null) return;
		
		// create the preferences editor
		SharedPreferences.Editor editor = savedValues.edit();
		if(editor == null) return;
		
		editor.putString(key, value.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step runs. Its result is ignored.
		editor.commit();
	}
	
	/**
	 * Gets the current status of the manager.
	 * @param context the context used to retrieve the status preferences
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// set default return status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences savedValues = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(savedValues == null) return status;
		
		if(savedValues.contains("STATUS"))
			status = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Gets a flag indicating if the manager is currently expanding a playlist.
	 * @param context the context used to retrieve the status preferences
	 * @return true if the manager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets a flag indicating if the manager is currently loading a playlist.
	 * @param context the context used to retrieve the status preferences
	 * @return true if the manager is currently loading
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets a flag indicating if the manager is currently saving a playlist.
	 * @param context the context used to retrieve the status preferences
	 * @return true if the manager is currently saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding also counts as saving, since an expansion can end by saving the result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent to load the playlist with local options.
	 * 
	 * @param context the context for the intent
	 * @param filename the filename for the intent to use instead of the default
	 * @return the intent that was created
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio521254_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a file loaded this way is used however
		// old it is.
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Broadcasts a message that the playlist was saved.
	 * @param filename the filename the playlist was saved to
	 */
	private void broadcastSaved(String filename) {
		
		// broadcast the event
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts a message that an error occurred and provides the playlist that was requested.
	 * @param filename the filename that was requested
	 * @param playlistId the id of the playlist that was requested
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// broadcast the event
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it before broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcastIntent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The prefix ends with a dot, and action and broadcast names are appended to it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
