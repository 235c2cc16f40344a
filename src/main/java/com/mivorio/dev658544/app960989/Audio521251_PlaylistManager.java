/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel intents are acted on at once in
 * onStartCommand on the main thread, setting a flag and cancelling the running loader or expander
 * that the worker thread checks afterwards. Every step records a PlaylistStatus in shared
 * preferences, which other components read through the static is... helpers. A successful load or
 * expand becomes the static current playlist, which later expand and save requests work on, so one
 * of those or setCurrentPlaylist must come first.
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

public class Audio521251_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate and used by every broadcast method.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread read and cancel it; savePlaylist also reuses this field for its save loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; the load and expand branches check it.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives the service instance that IntentService stops after each
	 * queue drains.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521251.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521251.PlaylistManager";

	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is built whatever its
	 * timestamp; load intents without this extra fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio521251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio521251_PlaylistManager() {
		super("Audio521251_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is left alone rather than
		// marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Recorded first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// Checked after loading: any cancellation overrides the status loadPlaylist set
				// and yields CANCELLED_LOADING.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// A null playlist here leaves a status such as STALE, NOT_FOUND or
					// ERROR_LOADING, sent so receivers can tell why nothing loaded.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the later error broadcasts can name the playlist.
				String playlistId = playlist.id;
				// Resource ids default to 0 when an extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even when the extra is true; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources;
				Playlist expandedPlaylist;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null
						&& (resources = getResources()) != null) {
					// The new expander takes id and title here, and the lines below copy folder,
					// load mode, playback order and repeat mode, so the expanded playlist keeps
					// the source's settings.
					expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(
								descriptionsResId);
						String[] trackTypes = resources.getStringArray(
								trackTypesResId);
						expander.folder = playlist.folder;
						expander.loadMode = playlist.loadMode;
						expander.playbackOrder = playlist.playbackOrder;
						expander.repeatMode = playlist.repeatMode;
						// The four string arrays go to expand in files, titles, descriptions,
						// track types order, and build produces the new playlist.
						expandedPlaylist = expander
								.expand(files, titles,
										descriptions, trackTypes)
								.build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// A cancel that arrives during expansion wins over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; savePlaylist handles a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a built playlist only when loading succeeds and the age check passes; every other
	 * outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load so time spent reading the file does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day default of 86,400,000 ms and a timestamp two days
					// old, ageMS is 172,800,000, over the limit, so the result is STALE and null.
					// A timestamp in the future gives a negative age and is also stale.
					long ageMS = now - loader.timestamp;
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a loader to write it; success broadcasts SAVED and returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached on null or empty input or when the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status is stored by enum name; valueOf throws IllegalArgumentException if the stored
	 * string matches no constant. With no preferences or no key, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String pref = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(pref);
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
	 * the new one.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent loaded = new Intent();
			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			loaded.putExtra(EXTRA_FILENAME, filename);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}
	}

	/**
	 * Like broadcastLoaded, this replaces the current playlist before receivers are notified.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent expand = new Intent();
			expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expand.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			expand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expand);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * Always carries the status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(error);
	}

}
