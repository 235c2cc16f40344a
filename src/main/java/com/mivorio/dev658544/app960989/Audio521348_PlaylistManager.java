/*
 * Runs playlist loading, expansion and saving on the service's worker thread, one queued intent at
 * a time, and reports each outcome through in-app local broadcasts. onHandleIntent dispatches on
 * the intent action: a load goes through loadPlaylist with an optional age check, an expand builds
 * a new playlist from the static current playlist plus four string-array resources, and a save
 * writes the current playlist through a loader. A cancel is caught in onStartCommand on the main
 * thread, which flags the cancelled field, loader and expander so the worker bails out at its next
 * check. Every step records a status both in a volatile field and in shared preferences, which the
 * static helpers read back so other components can ask about progress. The static current playlist
 * is replaced when a load or expand succeeds.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521348_PlaylistManager extends IntentService {

	// The current Playlist
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus; volatile because onDestroy on the main thread reads it while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, and marked cancelled from the main thread by a cancel
	 * or by onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created by each expand request and cancelled from the main thread by a cancel or by
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaces the shared playlist that an expand reads its meta playlist from and a save writes
	 * out.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio521348_PlaylistManager() {
        super("Audio521348_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Kept for all broadcasts, so results go only to receivers registered in this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(Audio521348_PlaylistManager.this);
	}
	
	/**
	 * A pending or running load is cancelled unless a save is under way, because savePlaylist
	 * reuses the loader field and cancelling it would hit the save.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work; the cancel intent is still queued by super
	 * and does nothing when it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread; intents are handled strictly in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);  // maxAge is 1 day (in milliseconds)
				// A null or empty filename ends the load with ERROR_LOADING; a null name is left
				// off the error broadcast.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// The loadPlaylist() call may have been interrupted by a cancel; if so, we bail
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist means the load was stale, not found or failed, and the status
				// set in loadPlaylist goes out with the NOT_LOADED broadcast.
				if(playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// We need to broadcast a failure
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String targetPlaylistId = null;
				Playlist playlist = null;
				// Check we have a meta playlist as current
				final Playlist metaPlaylist = currentPlaylist;
				if(metaPlaylist != null) {
					targetPlaylistId = metaPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Unpack the resource ids
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty check: with the save flag set,
				// savePlaylist then rejects it and broadcasts ERROR_SAVING after the successful
				// expand.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// We might have cancelled while unpacking
				if(cancelled) {
					// We don't need a filename to broadcast an EXPAND ERROR!
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, metaPlaylist != null ? metaPlaylist.id : null);
					return;
				} else if(metaPlaylist != null) {
					Resources r = getResources();
					if(r != null) {
						// Stored in the field before expanding so a cancel from the main thread
						// can reach it mid-expand.
						expander = new Playlist.PlaylistExpander(metaPlaylist.id, metaPlaylist.title);
						if(expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descs = r.getStringArray(descsResId);
							String[] types = r.getStringArray(typesResId);
					
							// Carry the meta playlist's settings over to the expander
							expander.folder = metaPlaylist.folder;
							expander.loadMode = metaPlaylist.loadMode;
							expander.playbackOrder = metaPlaylist.playbackOrder;
							expander.repeatMode = metaPlaylist.repeatMode;
							// The four arrays are passed in files, titles, descriptions, types
							// order.
							playlist = expander.expand(files, titles, descs, types).build();
						}
					}
				}
				
				// We might have cancelled while expanding
				if(expander != null && expander.isCancelled()) {
					// Again, no filename required for an EXPAND ERROR
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, metaPlaylist != null ? metaPlaylist.id : null);
					return;
				}
				
				// A non-null playlist means the expander finished without being cancelled.
				if(playlist != null) {
					// Expander is done
					setStatus(PlaylistStatus.EXPANDED);

					// Notified with the expanded playlist, which the broadcast below then makes
					// the current playlist.
					AudioService.onPlaylistExpanded(playlist);

					// This broadcast also makes the expanded playlist the current one before
					// receivers are told.
					broadcastPlaylistExpanded(playlist);
					
					// Status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				}
				return;
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a built playlist only for a fresh, successful load, and null otherwise, with the
	 * reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// Read before loading, so time spent in load() does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load gives no playlist
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled load leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					return playlist;
				}
				
				// A max age of zero or less skips the age check
				long age = now - loader.timestamp;
				// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old gives
				// STALE and no playlist; a timestamp in the future (negative age) is also stale.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		boolean success = true;
		if(p == null) {
			success = false;
		} else if(filename == null || "".equals(filename)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; the SAVING status set just
			// above keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Success returns here, so the error block below runs only for a null playlist, a
				// missing filename or a failed write.
				return;
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the stored copy in step so readStatus sees every change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}
	
	private void storeStatus(String name, PlaylistStatus s) {
		SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				e.putString(name, s.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the next step runs.
				e.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; only setStatus writes the key, and always an
	 * enum name, so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the stored status, letting callers ask about progress without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; expand errors carry the meta
	 * playlist's id instead of a filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status that applies when the error happens
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sets the current playlist before sending, so a receiver calling getCurrentPlaylist gets the
	 * one just loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra, such as STALE or NOT_FOUND, lets receivers tell why nothing was loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the load broadcast, it makes the expanded playlist current before sending.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Builds an explicit intent for this service that loads the given file with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521348_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Shared by the actions and broadcasts; the extras use a separate prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521348.PlaylistManager.";
	}
	
	// SHARED PREFERENCES
	private static final String PREF_FILE = "com.mivorio.dev658544.app960989.Audio521348.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name in PREF_FILE.
	 */
	private static final String PREF_STATUS = "STATUS";
		
	// INTENT ACTIONS
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Receivers filter on these actions with the default category added to every broadcast.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// INTENT EXTRAS
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989.PlaylistManager.extra.";
	/**
	 * The playlist filename is used both to load a playlist, and 
	 * to save a playlist. For the load, it's an input parameter,
	 * for the save, it's just set to notify the user afterwards.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// LOAD-SPECIFIC PARAMETERS
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// EXPAND-SPECIFIC PARAMETERS
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
}
