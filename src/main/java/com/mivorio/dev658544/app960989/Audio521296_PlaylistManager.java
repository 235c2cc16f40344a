/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file through a PlaylistLoader, checks its age and
 * makes the result the static current playlist. EXPAND builds a new playlist from the current one
 * plus four string-array resources, hands it to AudioService and may then save it. SAVE writes the
 * current playlist to a file. CANCEL is acted on in onStartCommand on the main thread, so the
 * worker's checks after each step stop early. Every status change goes through setStatus, which
 * also stores it in shared preferences for other components to query.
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

public class Audio521296_PlaylistManager extends IntentService {
	// Actions (appended to the action prefix)
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	
	// Broadcasts
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
	 * the one-day default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";
	/**
	 * These four extras carry resource IDs of string arrays rather than the strings themselves,
	 * and they default to 0 when missing.
	 */
	private static final String EXTRA_TRACK_FILES = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TITLES = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_DESCRIPTIONS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// Current Playlist
	private static Playlist currentPlaylist;
	/**
	 * Static, so it is shared by every instance and thread; the worker writes it after a load or
	 * expand, and expand and save read it as their input.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) { Audio521296_PlaylistManager.currentPlaylist = currentPlaylist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Playlist processors
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile, like status, because onStartCommand and onDestroy run on the main thread and
	 * cancel these objects while the worker is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset within an instance, so once a cancel arrives, later LOAD and EXPAND intents
	 * queued in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio521296_PlaylistManager() { super("Audio521296_PlaylistManager"); }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this local manager, so the broadcasts stay inside the app.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader (savePlaylist replaces it), so it
		// is left alone and the write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here because onStartCommand runs before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work; the intent still goes to super and
		// reaches the empty CANCEL branch below.
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			// A null or empty filename ends the request with ERROR_LOADING and an error broadcast,
			// and no loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loading, so a cancel that arrives mid-load throws the result away; an
			// expander cancelled by an earlier request in this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadedIntent);
			}
		} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Kept in a local so a concurrent setCurrentPlaylist cannot swap the input during
			// expansion.
			final Playlist playlistToExpand = currentPlaylist;
			final String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
			
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Callers must supply all four IDs, because each one is passed to getStringArray and 0
			// is not a valid resource ID.
			final int trackListResId = intent.getIntExtra(EXTRA_TRACK_FILES, 0);
			final int titleListResId = intent.getIntExtra(EXTRA_TRACK_TITLES, 0);
			final int descListResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS, 0);
			final int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving whatever EXTRA_SAVE says; a null filename passes
			// this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						final String[] files = res.getStringArray(trackListResId);
						final String[] names = res.getStringArray(titleListResId);
						final String[] descs = res.getStringArray(descListResId);
						final String[] types = res.getStringArray(typeListResId);
						
						// Copy the playlist's metadata to the expander
						expander.folder = playlistToExpand.folder;
						expander.loadMode = playlistToExpand.loadMode;
						expander.playbackOrder = playlistToExpand.playbackOrder;
						expander.repeatMode = playlistToExpand.repeatMode;
						
						expandedPlaylist = expander.expand(files, names, descs, types).build();
					}
				}
			}
			// expander.cancel() may be called from the main thread during expand, so the result is
			// discarded here if that happened.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which becomes currentPlaylist
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only after AudioService has been given the expanded playlist.
					currentPlaylist = expandedPlaylist;
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
				
				// Runs after the EXPANDED broadcast, so status then moves on to SAVING and ends as
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current and takes nothing from the intent except the filename;
			// with no current playlist the result is ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist loadPlaylist = null;
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without changing status; onHandleIntent then sees
			// loader.isCancelled() and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return null;
			
			// now is taken before loading. Example: now 100,000,000 and timestamp 20,000,000 give
			// an age of 80,000,000, which is within 86,400,000, so the playlist is FRESH; a
			// negative age counts as STALE unless the check is off.
			final long age = now - loader.timestamp;
			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
				// Old playlist is up to date
				loadPlaylist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent's cancellation check and before
				// currentPlaylist is set.
				AudioService.onPlaylistLoaded(loadPlaylist);
			} else {
				// Old playlist has passed max age
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// A missing file gives NOT_FOUND and returns null, which the caller reports as
			// PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// If the playlist or filename is missing, control skips to the ERROR_SAVING tail.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field now wraps the playlist being saved; onDestroy relies on status
			// SAVING to leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning skips the error tail; an IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so other components calling getStatus see the new value
		// as soon as this returns.
		this.status = status;
		saveStatus(PREFS_PLAYLIST_MANAGER_STATUS_KEY, status);
	}
	
	private static final String PREFS_PLAYLIST_MANAGER_NAME = "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been stored; a stored name that matches no constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS_KEY)) {
			final String statusName = prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets max age to 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio521296_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first; the filename and playlist ID
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Each action constant is appended to this prefix, both when intents are created and when they
	 * are matched.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521296.PlaylistManager.";
	}
}
