/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale if its saved timestamp is too old, and publishes it
 * as the static current playlist. An expand builds a new playlist from four string-array resources
 * through Playlist.PlaylistExpander, replaces the current playlist and can then save it. Every
 * step records a PlaylistStatus both in a volatile field and in shared preferences, which the
 * static helpers read back from any context. A cancel intent is acted on in onStartCommand, on the
 * calling thread, so it can reach a loader or expander that is still running.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521258_PlaylistManager extends IntentService {
	
	/**
	 * Public so other code can open the same preferences file; this class writes only the
	 * PREFS_STATUS key into it.
	 */
	public final static String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521258.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";

	/**
	 * Action and broadcast names are built by appending to this prefix, while extra keys are built
	 * from a separate literal.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521258.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Receivers of the loaded broadcast get the filename and playlist id. Receivers of the
	 * not-loaded broadcast get the status name and the filename.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries the status name and, when known, the filename or the playlist id.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives each service instance, which is destroyed when its queue
     * empties. Load and expand write it; expand and save read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist thePlaylist) { currentPlaylist = thePlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio521258_PlaylistManager() {
        super("Audio521258_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		// Created here, before any intent is handled, because every broadcast method below depends
		// on it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel the loader/expander
    	if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if( expander != null && (expander.isPending() || expander.isRunning()) ) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued. Cancellation can therefore
    	// reach a loader or expander while the worker is still busy with an earlier intent.
    	if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
    		cancelled = true;
    		if( loader != null ) {
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if( expander != null ) {
    			expander.cancel();
    		}
    		// Stops the service, so onDestroy runs and the worker is shut down.
    		stopSelf();
    	}
    	
    	// The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 is 86,400,000 ms, one day. An explicit 0 or a
                // negative value turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if( filename != null && !"".equals(filename) ) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled request is reported as
                    // CANCELLED_LOADING whatever loadPlaylist returned.
                    if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if( newPlaylist != null ) {
                    	if( newPlaylist != null ) {
                    		final Intent playlistLoadedIntent = new Intent();
                    		playlistLoadedIntent.setAction(Audio521258_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		
                    		// The static playlist is set before the broadcast goes out, so
                    		// receivers calling getCurrentPlaylist see the new one.
                    		currentPlaylist = newPlaylist;
                    		playlistLoadedIntent.putExtra(Audio521258_PlaylistManager.EXTRA_FILENAME, filename);
                    		playlistLoadedIntent.putExtra(Audio521258_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                    		
                    		broadcaster.sendBroadcast(playlistLoadedIntent);
                    	}
                    } else {
                    	// The status extra tells receivers why the load failed: STALE, NOT_FOUND
                    	// or ERROR_LOADING.
                    	final Intent playlistNotLoadedIntent = new Intent();
                    	playlistNotLoadedIntent.setAction(Audio521258_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                		// The status name is whatever loadPlaylist last set.
                		playlistNotLoadedIntent.putExtra(Audio521258_PlaylistManager.EXTRA_STATUS, status.name());
                		playlistNotLoadedIntent.putExtra(Audio521258_PlaylistManager.EXTRA_FILENAME, filename);
                		
                		broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if( ACTION_EXPAND.equals(action) ) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expand the currently loaded playlist, if any
            	final Playlist playlist = Audio521258_PlaylistManager.currentPlaylist;
            	if( playlist != null ) {
            		final String playlistId = playlist.id;
            		final Resources resources = getResources();
            		// Each resource id defaults to 0 when the extra is missing.
            		// Resources.getStringArray throws Resources.NotFoundException for an id that
            		// does not exist.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = false;
                    // A null filename also passes this test. savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if( !"".equals(filename) ) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    Playlist expandedPlaylist = null;
                    
            		// A cancel flag already set stops the work before the expander is built, and
            		// the original playlist id is reported.
            		if( cancelled ) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if( resources != null ) {
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            			if( expander != null ) {
            				final String[] files = resources.getStringArray(filesResId);
                    		final String[] titles = resources.getStringArray(titlesResId);
                    		final String[] descriptions = resources.getStringArray(descriptionsResId);
                    		final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                    		// The volatile field is read once into a local, so every following
                    		// call uses the same expander object.
                    		final Playlist.PlaylistExpander expanderRef = expander;
                    		// These settings are copied from the source playlist, so the expanded
                    		// one keeps the same folder, load mode, playback order and repeat
                    		// mode.
                    		expanderRef.folder = playlist.folder;
                    		expanderRef.loadMode = playlist.loadMode;
                    		expanderRef.playbackOrder = playlist.playbackOrder;
                    		expanderRef.repeatMode = playlist.repeatMode;
                    		expandedPlaylist = expanderRef.expand(files, titles, descriptions, trackTypesStrings).build();
            			}
            		}
            		
            		// Checked again because a cancel can arrive while expand runs on this thread.
            		if( this.expander != null && expander.isCancelled() ) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else {
            			if( expandedPlaylist != null ) {
                        	setStatus(PlaylistStatus.EXPANDED);
                        	// AudioService is given the expanded playlist.
                        	AudioService.onPlaylistExpanded(expandedPlaylist);
                        	
                    		if( expandedPlaylist != null ) {
                        		final Intent playlistExpandedIntent = new Intent();
                        		playlistExpandedIntent.setAction(Audio521258_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        		
                        		// The expanded playlist replaces the current one before receivers
                        		// are told about it.
                        		currentPlaylist = expandedPlaylist;
                        		playlistExpandedIntent.putExtra(Audio521258_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        		
                        		broadcaster.sendBroadcast(playlistExpandedIntent);
                        	}

                    		// The save runs after the expanded broadcast. A save failure therefore
                    		// follows an EXPANDED notice with an ERROR_SAVING broadcast.
                    		if( saveAfterExpanding ) {
                                savePlaylist(expandedPlaylist, filename);
                        	}
                    	} else {
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, playlistId);
                    	}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if( ACTION_SAVE.equals(action) ) {
            	setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				Playlist playlist = Audio521258_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if( ACTION_CANCEL.equals(action) ) {
            	// Cancellation is already handled in onStartCommand(Intent)
            }
        }
    }

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist theLoadedPlaylist = null;
		loader =  new Playlist.PlaylistLoader();
		try {
			if( loader != null ) {
				// The time is taken before the load, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					// Example: with the one-day default, a file stamped 90,000,000 ms before now
					// gives a delta above 86,400,000, so the result is STALE. A timestamp later
					// than now gives a negative delta and is also STALE.
					final long deltaLastSave = now - loader.timestamp;
					if( maxAgeMillisecs > 0 && (deltaLastSave < 0 || deltaLastSave > maxAgeMillisecs) ) {
						// Expired
						setStatus(PlaylistStatus.STALE);
					} else {
						theLoadedPlaylist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
                    	// Only a fresh playlist is handed to AudioService. Stale and failed loads
                    	// return null without notifying it.
                    	AudioService.onPlaylistLoaded(theLoadedPlaylist);
					}
				} else if( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch(FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch ( IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return theLoadedPlaylist;
	}

	private void savePlaylist(final Playlist thePlaylist, final String filename) {
		if( thePlaylist != null && filename != null && !("".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves a loader alone while
			// the status is SAVING.
			loader =  new Playlist.PlaylistLoader(thePlaylist);
			if( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below, which is reached only on invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		    
    /**
     * The field is updated for this instance and the value is persisted for readers in other
     * components.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatus(PREFS_STATUS, status);
    }
    
    private void putStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null ) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus called after setStatus returns reads
				// the new value.
				prefsEditor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if( prefs != null && prefs.contains(PREFS_STATUS) ) {
    		final String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			theStatus = PlaylistStatus.valueOf(statusStr);
    	}
    	return theStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The is* helpers read the persisted value, so they work without this service running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a playlist loaded this
     * way is accepted at any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521258_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private void broadcastSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Audio521258_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcaster.sendBroadcast(playlistSavedIntent);
	}
    
    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent playlistErrorIntent = new Intent();
    	playlistErrorIntent.setAction(Audio521258_PlaylistManager.BROADCAST_ERROR);
    	playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		playlistErrorIntent.putExtra(Audio521258_PlaylistManager.EXTRA_STATUS, status.name());
		if( filename != null ) {
			playlistErrorIntent.putExtra(Audio521258_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(playlistErrorIntent);
	}
}
