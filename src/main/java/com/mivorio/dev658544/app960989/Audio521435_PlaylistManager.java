/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The shared static playlist is what EXPAND and
 * SAVE work on, and a successful LOAD or EXPAND replaces it. Each step writes a status into
 * SharedPreferences through setStatus, so other components can query progress with readStatus even
 * while no instance is running. CANCEL intents are seen in onStartCommand on the main thread
 * before they are queued. That sets a flag and cancels the active loader or expander, which
 * onHandleIntent checks once the current step returns.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev658544.app960989.Playlist.PlaylistExpander;
import com.mivorio.dev658544.app960989.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521435_PlaylistManager extends IntentService {
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989.PlaylistManager.extra.";
	/**
	 * The status is stored under the key "STATUS" in this preferences file; readStatus and
	 * persistStatus must keep using the same name and key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521435.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; callers read it through getCurrentPlaylist
	 * after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile. The loader field holds either the loading loader or, during a
	 * save, the one created by savePlaylist.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so a later LOAD or EXPAND handled by
     * the same instance also reports as cancelled.
     */
    private volatile boolean cancelled;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the stored enum name,
	 * written by persistStatus, back to the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus result;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status ==  PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0. An intent without this extra would instead get a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521435_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	public Audio521435_PlaylistManager() {
		super("Audio521435_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the saver, so it is left alone and the save can complete.
		// Otherwise any pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final int result;
        if (intent != null) {
            final String action = intent.getAction();
			// This is handled here rather than in onHandleIntent because the worker thread may be
			// busy with a long load or expand that this must interrupt.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued. onHandleIntent then matches it and does
		// nothing.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Playlist playlist;
		final String action;

		if (intent != null) {
			action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Falls back to one day when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so any cancel reports CANCELLED_LOADING and leaves
					// currentPlaylist unchanged, even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded. Without one, the outer else reports
				// ERROR_EXPANDING with no playlist id.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String oldPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					final Playlist newPlaylist;
					// A cancel that arrived before expansion starts ends the request here without
					// touching resources.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources == null) {
							newPlaylist = null;
						} else {
							// Kept in the field so a CANCEL or onDestroy can reach it
							// mid-expansion. The following assignments carry the old playlist's
							// folder, load mode, order and repeat settings into the new one.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.loadMode = playlist.loadMode;
								expander.playbackOrder = playlist.playbackOrder;
								expander.repeatMode = playlist.repeatMode;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist =  null;
							}
						}
					} else {
						newPlaylist = null;
					}
					// Checked after build, so a cancel during expand reports
					// CANCELLED_EXPANDING and discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					} else {
						// On success the order is: status EXPANDED, AudioService notified,
						// currentPlaylist switched and broadcast, then the optional save. That
						// save moves the status on to SAVING, then SAVED or ERROR_SAVING.
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives newPlaylist, which currentPlaylist switches
							// to just below.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do - cancelling is handled in onStartCommand()
            }
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. A cancel leaves the
	 * status unchanged; a failure flag sets ERROR_LOADING. The time is taken before loading, so
	 * load time counts toward the age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		final long now;
		Playlist result;
		// Stored in the field so onStartCommand or onDestroy can mark it cancelled during load.
		loader = new PlaylistLoader();
		if (loader != null) {
			result = null;
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// For example, with maxAge 86,400,000 (one day) and a timestamp two days before
				// now, age is 172,800,000, which exceeds maxAge, so the result is STALE and null.
				// A timestamp later than now gives a negative age and is also treated as stale.
				final long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Playlist too old
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			result =  null;
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader. onDestroy's SAVING check relies on this field then
			// holding the saver.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The field feeds this instance's broadcasts, while the persisted copy serves readStatus
		// callers.
		persistStatus("STATUS", newStatus);
	}

	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				prefsEditor.commit();
			}
		}
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status. Filename and playlist id are added only when non-null, so
	 * receivers must allow for their absence.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Actions are this prefix plus "action.X" and broadcasts are this prefix plus "broadcast.X".
	 * It is public so receivers can build matching intent filters.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521435.PlaylistManager.";
	}
}
