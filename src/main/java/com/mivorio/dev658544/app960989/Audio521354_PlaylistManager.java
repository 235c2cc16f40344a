/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action to
 * loadPlaylist, an inline expand path, or savePlaylist. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so other components can query it through
 * readStatus and the is* helpers. The last loaded or expanded playlist lives in a static field
 * shared across service instances. A CANCEL intent is acted on from onStartCommand, which flags
 * the active loader or expander; onHandleIntent checks those flags after the work returns.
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

public class Audio521354_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev658544.app960989.Audio521354.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521354.PlaylistManager";
	private LocalBroadcastManager broadcaster;
	/**
	 * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it to tell
	 * receivers why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance; written by a successful load or expand and
	 * by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio521354_PlaylistManager() {
		super("Audio521354_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, loader holds the save helper, so destroying the service does not mark it
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		if(intent != null) {
			if((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// Defaults to one day (86,400,000 ms); createLoadIntent passes 0, which turns off the
			// staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// The load runs synchronously, so cancellation is only seen afterwards;
				// loadPlaylist may already have set FRESH and notified AudioService, yet
				// CANCELLED_LOADING is reported.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						final Intent outgoing = new Intent();
						outgoing.setAction((ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"));
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						outgoing.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						outgoing.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(outgoing);
					}
				}
				else {
					final Intent outgoing = new Intent();
					outgoing.setAction((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					outgoing.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					outgoing.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
					broadcaster.sendBroadcast(outgoing);
				}
			}
		} else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			String playlistID = null;
			Playlist result = null;
			if(source != null) {
				playlistID = source.id;
				// The four string arrays are read by resource id and handed together to the
				// expander.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null name passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				boolean save = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if(source != null) {
					final Resources res = getResources();
					if(res != null) {
						// The expanded playlist keeps the source id and title, and copies its
						// folder, load mode, playback order and repeat mode below.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if(expander != null) {
							final String[] fileNames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.folder = source.folder;
							expander.loadMode = source.loadMode;
							expander.playbackOrder = source.playbackOrder;
							expander.repeatMode = source.repeatMode;
							result = expander
								.expand(fileNames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A CANCEL arriving during expand is only visible once expand returns.
				if(this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast goes out.
					AudioService.onPlaylistExpanded(result);
					if(result != null) {
						final Intent outgoing = new Intent();
						outgoing.setAction((ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"));
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						outgoing.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
						broadcaster.sendBroadcast(outgoing);
					}
					// Saving follows the EXPANDED broadcast, so status moves on to SAVING, then
					// SAVED or ERROR_SAVING.
					if(save) savePlaylist(result, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// Nothing has been loaded or set as current, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING and an
			// error broadcast.
			savePlaylist(currentPlaylist, fileName);
		} else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh
	 * enough; otherwise status explains the null. Example: MAX_AGE 86,400,000 and a file stamped
	 * 25 hours ago gives age 90,000,000, so STALE. A future stamp gives a negative age, also
	 * STALE. MAX_AGE 0 accepts any age.
	 */
	private Playlist loadPlaylist(final String fileName, final long MAX_AGE) {
		long timestamp = 0L;
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				timestamp = System.currentTimeMillis();
				loader.load(Audio521354_PlaylistManager.this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					if(MAX_AGE > 0 && (age < 0 || age > MAX_AGE)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.build(Audio521354_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success requires a playlist, a non-empty name and a save that does not throw; every other
	 * path sets ERROR_SAVING and broadcasts an error carrying the file name.
	 */
	private void savePlaylist(Playlist source, String fileName) {
		boolean success = false;
		if(source != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a CANCEL during the save marks this save helper.
			loader = new Playlist.PlaylistLoader(source);
			if(loader == null) {
				return;
			}
			try {
				loader.save(Audio521354_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				success = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor == null) return;
			editor.putString(key, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was persisted; otherwise the last status set, even after the
	 * service has stopped.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Explicit intent aimed at this service; max age 0 accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, String fileName) {
		final Intent result = new Intent((ACTION_PREFIX + "action.LOAD"), null, context, Audio521354_PlaylistManager.class);//Use explicit-activation
		result.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	private void broadcastSaved(String fileName) {
			final Intent intent = new Intent();
			intent.setAction((ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
			broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * STATUS carries the current status name, letting receivers tell a cancellation from an error;
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		final Intent outgoing = new Intent();
		outgoing.setAction((ACTION_PREFIX + "broadcast.ERROR"));
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if(fileName != null) {
			outgoing.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		}
		if(playlistID != null) {
			outgoing.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(outgoing);
	}

	/**
	 * Receivers build the action names for the broadcast.* intents from this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
