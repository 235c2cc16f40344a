/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts whose actions all start with getActionPrefix(). onHandleIntent
 * dispatches LOAD, EXPAND and SAVE intents one at a time. A successful load or expand stores its
 * result in the static currentPlaylist, which later EXPAND and SAVE intents and other classes in
 * the package read. Every status change is written both to the volatile status field and to
 * private SharedPreferences, so readStatus and its helpers can see progress without a service
 * instance. CANCEL is handled on the main thread in onStartCommand, which lets it reach work
 * already running on the worker thread.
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
 * PlaylistManager is a background service for loading, expanding and saving the Audio521265 playlist.
 */
public class Audio521265_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; a failed, stale or cancelled load leaves the
	 * previous value in place.
	 */
	private static Playlist currentPlaylist;
	/**
	 * One loader object is used for both loading and saving, and is replaced on each call. It is
	 * volatile because the main thread sets its state in onStartCommand and onDestroy while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on the main thread. onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio521265_PlaylistManager() {
		super("Audio521265_PlaylistManager"); // $NON-NLS-1$
	}

	//PACKAGE ACCESS VISIBILITY
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	//END PACKAGE ACCESS VISIBILITY

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process. Every broadcast helper relies on this field
		// being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When status is SAVING, playlistLoader holds the saver, so it is left alone and an
	 * in-progress save can finish. Any pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Ensure that any loading or expanding is stopped.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * This runs before the intent is queued for onHandleIntent, so a CANCEL takes effect at once
	 * instead of waiting behind the LOAD or EXPAND it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch ends either with a broadcast or, for SAVE, inside savePlaylist. The status name
	 * carried by ERROR and NOT_LOADED broadcasts tells receivers why the action failed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if((getActionPrefix()+"action.LOAD").equals(action)) { // loading playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"); // $NON-NLS-1$
				// Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
				// passes 0, which turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // $NON-NLS-1$ // 24 hrs. $NON-NLS-2$
				if(filename == null || "".equals(filename)) { // oops $NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation may land after loadPlaylist has already built a playlist. This
				// check discards that playlist so it never becomes current.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result here means stale, not found or failed. The status already set by
				// loadPlaylist is sent so receivers can tell these cases apart.
				if(playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction((getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED")); // $NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name()); // $NON-NLS-1$
					broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename); // $NON-NLS-1$
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction((getActionPrefix()+"broadcast.PLAYLIST_LOADED")); // $NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename); // $NON-NLS-1$
					broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // $NON-NLS-1$
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if((getActionPrefix()+"action.EXPAND").equals(action)) { // expanding playlist $NON-NLS-1$
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = playlist.id;
				// An absent extra yields 0. Resources.getStringArray rejects 0 with
				// NotFoundException, so callers must supply all four array ids.
				int filesId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", 0); // $NON-NLS-1$
				int titlesId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", 0); // $NON-NLS-1$
				int descriptionsId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // $NON-NLS-1$
				int trackTypesId = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // $NON-NLS-1$
				String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"); // $NON-NLS-1$
				// A null filename is not equal to "", so it can still request a save; savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); // $NON-NLS-1$ // $NON-NLS-2$
				Playlist newPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						// The expander copies the id, title, folder, load mode, playback order and
						// repeat mode from the current playlist, so only the track data changes.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(playlistExpander != null) {
							// Set up the playlist expander
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							playlistExpander.folder = playlist.folder;
							playlistExpander.loadMode = playlist.loadMode;
							playlistExpander.playbackOrder = playlist.playbackOrder;
							playlistExpander.repeatMode = playlist.repeatMode;
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a CANCEL that arrived on the main thread while expand() was running.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before it is made current below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if(newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction((getActionPrefix()+"broadcast.PLAYLIST_EXPANDED")); // $NON-NLS-1$
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = newPlaylist;
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // $NON-NLS-1$
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saves the expanded playlist, which by now is also the current one.
					if(saveAfter)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if((getActionPrefix()+"action.SAVE").equals(action)) { // saving playlist $NON-NLS-1$
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME"); // $NON-NLS-1$
				// A null current playlist or an empty filename ends in ERROR_SAVING plus an ERROR
				// broadcast.
				savePlaylist(playlist, filename);
			} else if((getActionPrefix()+"action.CANCEL").equals(action)) { // cancelling loading or expanding playlist $NON-NLS-1$
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
	 * left at LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null)
			return playlist;
		try {
			// The clock is read before load(), so time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist; // null
			// Example: now = 10,000 and timestamp = 4,000 give age 6,000. With maxAge 5,000 that
			// is STALE and null is returned. A timestamp later than now gives a negative age,
			// which is also STALE. A maxAge of 0 or less always builds.
			long playlistAge = now - playlistLoader.timestamp;
			if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// Called before onHandleIntent makes this playlist current and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reports its own SAVED or ERROR broadcasts, so callers send nothing further.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) { // $NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader here is what onDestroy checks SAVING for; cancelling it would
		// interrupt the save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves code inside this instance; the preference serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref("STATUS", value); // $NON-NLS-1$
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app960989.Audio521265.PlaylistManager", Context.MODE_PRIVATE); // $NON-NLS-1$
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is on disk before the worker
				// continues.
				editor.commit();
			}
		}
	}

	//PACKAGE ACCESS VISIBILITY
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev658544.app960989.Audio521265.PlaylistManager", Context.MODE_PRIVATE); // $NON-NLS-1$
		if(prefs != null && prefs.contains("STATUS")) { // $NON-NLS-1$
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); // $NON-NLS-1$
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The intent targets this service explicitly by class. It disables the age check by passing 0,
	 * so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent((getActionPrefix()+"action.LOAD"), null, context, Audio521265_PlaylistManager.class); // $NON-NLS-1$
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename); // $NON-NLS-1$
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // $NON-NLS-1$
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction((getActionPrefix()+"broadcast.PLAYLIST_SAVED")); // $NON-NLS-1$
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename); // $NON-NLS-1$
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Null filename or id arguments are simply omitted from the extras. Receivers should always
	 * read STATUS, which is always present.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction((getActionPrefix()+"broadcast.ERROR")); // $NON-NLS-1$
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name()); // $NON-NLS-1$
		if(filename != null)
			broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename); // $NON-NLS-1$
		if(id != null)
			broadcast.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", id); // $NON-NLS-1$
		broadcastManager.sendBroadcast(broadcast);
	}

	//////////
	// CONSTANTS
	//////////

	//PACKAGE ACCESS VISIBILITY
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so senders and receivers must
		// use it unchanged.
		return "com.mivorio.dev658544.app960989.Audio521265.PlaylistManager."; // $NON-NLS-1$
	}
}
