/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the working playlist in a static field that all three operations and outside callers
 * share. A load reads a saved file through PlaylistLoader and can reject it by age. An expand
 * builds a full playlist from four string-array resources through PlaylistExpander, starting from
 * the current playlist, so a load or setCurrentPlaylist must come first. A save writes the current
 * playlist back through PlaylistLoader. Each status change is stored both in a field and in
 * private shared preferences, results go out as local broadcasts, and a cancel request is handled
 * on the calling thread so it can flag work already running.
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

import com.mivorio.dev658544.app960989.Playlist.PlaylistExpander;
import com.mivorio.dev658544.app960989.Playlist.PlaylistLoader;
import com.mivorio.dev658544.app960989.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521431_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate and used by every broadcast; the service lifecycle runs onCreate before
	 * any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because it is replaced on the worker thread by each load and save, but read and
	 * cancelled from onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Last status set through setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request and never cleared, so later loads and expands handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio521431_PlaylistManager() {
		super("Audio521431_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static, so it outlives a single service instance; loads and expands replace it on success,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio521431_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	static Playlist getCurrentPlaylist() {
		return Audio521431_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left running so a write in progress is not cut off, while a
	 * running or pending load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = State.CANCELLED;
		}

		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while onHandleIntent is still busy with earlier work.
	 */
	@Override 
	public int onStartCommand(final Intent intent, final int flags, final int startId) { 
		// A null intent is passed straight to the superclass without being treated as a cancel.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if (Audio521431_PlaylistManager.ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio521431_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio521431_PlaylistManager.EXTRA_FILENAME);
				// If the extra is absent, a saved playlist older than one day counts as stale;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename ends in ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					// Load the saved playlist.
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after loading returns, so a cancelled load reports
					// an error even if a playlist was read, and the current playlist is left
					// unchanged.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						// Broadcast as loaded below.
					} else {
						// send intent to client
						final Intent broadcastIntent = new Intent();
						// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.setAction(Audio521431_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio521431_PlaylistManager.EXTRA_STATUS, this.status.name());
						// Add filename as an additional extra to help in disambiguating the request
						// when multiple loads are requested.
						broadcastIntent.putExtra(Audio521431_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

					if (loadedPlaylist != null) {
						// send intent to client
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so a receiver calling
						// getCurrentPlaylist sees the new one.
						Audio521431_PlaylistManager.currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(Audio521431_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio521431_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio521431_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = Audio521431_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String unexpandedPlaylistId = unexpandedPlaylist.id;

				// Each id defaults to 0 when absent, and all four are passed to getStringArray, so
				// callers must supply every one.
				final int filesResId = intent.getIntExtra(Audio521431_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio521431_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio521431_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio521431_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio521431_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename does not, and savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio521431_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel that arrived before this request began stops it before any resources
				// are read.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expander is used during cancellation.
						this.expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (this.expander != null) {
							// The four arrays are handed to the expander together as parallel
							// lists, and folder, load mode, playback order and repeat mode are
							// copied over from the unexpanded playlist.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.folder = unexpandedPlaylist.folder;
							this.expander.loadMode = unexpandedPlaylist.loadMode;
							this.expander.playbackOrder = unexpandedPlaylist.playbackOrder;
							this.expander.repeatMode = unexpandedPlaylist.repeatMode;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Check if cancelled.
				if ((this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					// AudioService gets the expanded playlist before the broadcast is sent and
					// before the static playlist is replaced.
					this.setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast
					if (expandedPlaylist != null) {
						// send intent to client
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio521431_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Audio521431_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving happens after the EXPANDED broadcast, so the status moves on to
					// SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
				}
			} else if (Audio521431_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio521431_PlaylistManager.EXTRA_FILENAME);
				// The current playlist may be null here, and savePlaylist then reports
				// ERROR_SAVING.
				this.savePlaylist(Audio521431_PlaylistManager.currentPlaylist,filename);
			} else if (Audio521431_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when it is read without cancellation or failure and is fresh;
	 * otherwise it returns null, leaving the reason in status. A maxAgeMillisecs of 0 or less
	 * skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled load that did not fail changes no status, so status stays LOADING
				// and null is returned; the caller then sees the cancellation.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// Example with the default 86,400,000: timestamp 1,000 and now 90,001,000 give
					// an age of 90,000,000, which is STALE. A negative age, where the fetch time
					// is later than now, is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Extract the Playlist.
						result = this.loader.build(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the loaded playlist before the caller
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING with an error broadcast; success returns early after the SAVED broadcast. The
	 * new loader in the field, together with SAVING status, is what lets onDestroy leave the write
	 * alone.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(p);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field is used for this instance's broadcasts, and the stored copy is what the static
	 * read helpers see.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.persistStatus(KEY_STATUS, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader in another component sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist of any age loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(Audio521431_PlaylistManager.ACTION_LOAD, null, context, Audio521431_PlaylistManager.class);
		i.putExtra(Audio521431_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio521431_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastSaved(final String filename) {
		// send intent to client
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name is always included, while the filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// send intent to client
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Shared by the action and broadcast names below; the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521431.PlaylistManager.";
	}
	
	/**
	 * Preferences file written by persistStatus and read by readStatus, holding only the status
	 * under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521431.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String PLAYLIST_LOADED = Audio521431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio521431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = Audio521431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = Audio521431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio521431_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	// Intent actions
	private static final String ACTION_LOAD = Audio521431_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = Audio521431_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = Audio521431_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = Audio521431_PlaylistManager.getActionPrefix() + "action.CANCEL";
	// Intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
