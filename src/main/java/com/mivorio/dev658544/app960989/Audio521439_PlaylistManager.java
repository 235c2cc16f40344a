package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev658544.app960989.Playlist.PlaylistExpander;
import com.mivorio.dev658544.app960989.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 *
 * A playlist that is loaded or expanded (via LOAD or EXPAND intents) is kept as the shared playlist.
 * The optional SAVE_AFTER_EXPANDING extra causes the expanded playlist to be saved to the filename
 * passed as an extra in the EXPAND intent.
 *
 * Calling code can get the status of this background process at any time by reading the
 * 'STATUS' String from this service's SharedPreferences, for example with readStatus().
 *
 * Results are reported through local broadcasts.
 */
public class Audio521439_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD   = "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager.action.LOAD";
	/**
	 * Broadcast actions are built from getActionPrefix(), which differs from EXTRA_PREFIX; receivers
	 * must match actions on getActionPrefix() and read extras under EXTRA_PREFIX.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager.action.SAVE";
	
	// Prefix of the intent extra keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989.PlaylistManager.";
	
	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager";
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521439.PlaylistManager.";
	}
	
	// Shared playlist accessors
	static void setCurrentPlaylist(Playlist playlist) {
		// sharedPlaylist is static, so it outlives this service instance and is shared by every
		// caller in the process.
		sharedPlaylist = playlist;
	};

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	};
	
	public Audio521439_PlaylistManager() {
		super("Audio521439_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not marked cancelled on destroy, but a pending or running expander always
	 * is.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loader or expander activity
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread while onHandleIntent may still be busy on the worker thread, so
	 * CANCEL reaches the current job through the volatile fields. stopSelf() without a start id
	 * also drops any intents still queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel any loader or expander activity
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
			 
				stopSelf();
			}
		}
		// CANCEL is queued as well; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String LOAD_FILENAME = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours; a value of 0 or less
				// disables the age check.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				if (LOAD_FILENAME == null || "".equals(LOAD_FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(LOAD_FILENAME, null);
				} else {
					// Load from specified URI. If OK, also save to sharedPlaylist.
					Playlist playlist = loadPlaylist(LOAD_FILENAME, MAX_AGE_MILLISECS);
					// Cancellation is checked only after loading returns; a playlist loaded in the
					// meantime is discarded.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(LOAD_FILENAME, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        sharedPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", LOAD_FILENAME);
					        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", sharedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is whatever loadPlaylist left, for example STALE,
				        // NOT_FOUND or ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", LOAD_FILENAME);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get current playlist
				final Playlist PLAYLIST = sharedPlaylist;
				if (PLAYLIST == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String PLAYLIST_ID = PLAYLIST.id;
					// All four resource ids are required. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException, which is not caught
					// here.
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String SAVE_FILENAME = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// Saving requires the flag and a non-empty name. A null name passes this test,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = (!"".equals(SAVE_FILENAME)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					
					// Expand and save if requested
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST.id);
						return;
					} else if (PLAYLIST != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(PLAYLIST.id, PLAYLIST.title);
							if (expander != null) {
								final String[] FILES = res.getStringArray(FILES_RES_ID);
								final String[] TITLES = res.getStringArray(TITLES_RES_ID);
								final String[] DESCRIPTIONS = res.getStringArray(DESCRIPTIONS_RES_ID);
								final String[] TRACK_TYPES = res.getStringArray(TRACK_TYPES_RES_ID);
								expander.folder = PLAYLIST.folder; 
								expander.loadMode = PLAYLIST.loadMode; 
								expander.playbackOrder = PLAYLIST.playbackOrder; 
								expander.repeatMode = PLAYLIST.repeatMode;
								// Build the expanded playlist from the track resource arrays
								expandedPlaylist = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
							}
						}
					}
	
					// A cancel that arrives during expand() wins, even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is called with the expanded playlist, before it replaces
						// sharedPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        sharedPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", sharedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so listeners see
						// that before PLAYLIST_SAVED or the error.
						if (SAVE_AFTER_EXPANDING) {
							savePlaylist(expandedPlaylist, SAVE_FILENAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String SAVE_FILENAME = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, SAVE_FILENAME);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Load playlist from the given filename if it's present and is newer than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Load from saved file if it's no older than MAX_AGE_MILLISECS
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long loadMillisecs = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before the
					// load, the file is stale. A timestamp in the future also counts as stale.
					long staleMillisecs = loadMillisecs - loader.timestamp;
					if (maxAgeMillisecs > 0 && (staleMillisecs < 0 || staleMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is only notified for fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Save given Playlist to the given filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Write the given playlist to the given filename
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOK = true;
	            } catch (IOException exc) {
	        		exc.printStackTrace();
	            }
			}
		}
		if (savedOK) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Set local status and save for public access via shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY, status);
	}
	
	// Store the status under the given key in SharedPreferences
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current status stored in SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY)) {
			// valueOf throws on an unknown name. putStatus always writes enum names.
			status = PlaylistStatus.valueOf(prefs.getString(KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns true if the service is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the service is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the service is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an ACTION_LOAD intent that reads the given playlist.
	 */
	static Intent createLoadIntent(Context callerContext, String filename) {
		// This is an explicit intent, so only this service receives it.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, callerContext, Audio521439_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L); // No age limit
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at broadcast time, so setStatus must be called before broadcastError.
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Status of the IntentService
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local copy of playlist
	private static Playlist sharedPlaylist;
	
	// Preference key of the status
	private static final String KEY = "STATUS";

	// Set when a cancel request arrives
	private volatile boolean cancelled;
	
	// Used to send updates to listeners
    private LocalBroadcastManager broadcastManager;
    
	// Used to load and save playlists
	private volatile PlaylistLoader loader;
	
	// Used to expand playlists
	private volatile PlaylistExpander expander;
	
}
