/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every stage change goes through
 * setStatus, which keeps the status in memory and also writes it to shared preferences, so other
 * components can query it through the static read helpers without binding to the service. The
 * finished playlist is kept in a static field, and receivers fetch it from there using the id in
 * the broadcast. EXPAND and SAVE work on that stored playlist, so a LOAD or setCurrentPlaylist has
 * to come first. CANCEL is handled on the main thread in onStartCommand, and the worker checks the
 * volatile flags and the loader and expander after each step.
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

public class Audio521440_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; its
     * name is also put into the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the CANCEL branch sets this flag, and it stays set for the life of this service
     * instance, so any intent handled after that reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	// shared with the receivers of the broadcasts, which carry only the playlist id
	private static Playlist currentPlaylist;
	
	public Audio521440_PlaylistManager() {
		super("Audio521440_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver created in savePlaylist, so it is not
		// marked cancelled and the write can finish.
		if(this.status != PlaylistStatus.SAVING) {
	        if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if(this.expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent != null) {
		    String action = intent.getAction();
		    // CANCEL is handled here because onHandleIntent processes intents in order; a queued
		    // cancel would run only after the current load or expansion had finished.
		    if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.CANCEL".equals(action)) {
		    	this.cancelled = true;
		    	if(loader != null) {
		    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    	}
		    	if(expander != null) {
		    		expander.cancel();
		    	}
		    	stopSelf();
		    }
		}
	    // The intent is still queued, including CANCEL, which does nothing in onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
				// The default is one day, but createLoadIntent always sends 0, which turns off the
				// age check in loadPlaylist.
				long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Checked after loadPlaylist returns, so a cancel that arrived during the load
					// wins over any result.
					if(this.cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);					
					}
					else {
						// A null result without a cancel means the status is STALE, NOT_FOUND or
						// ERROR_LOADING, and the status name in the broadcast tells receivers
						// which one.
						if(playlist != null) {
							if(playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting because receivers get only the id and
								// fetch the playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else {
							Intent i;
							i = new Intent();
							i.setAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else {
					// A missing or empty filename skips loading and goes straight to an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// This local shadows the static field, which is only replaced once expansion
				// succeeds.
				Playlist currentPlaylist = Audio521440_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The four ids name string-array resources, which are read together and passed
					// as parallel arrays to expand.
					int fileBase = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleBase = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionBase = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeBase = intent.getIntExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);						
						return;
					}
					else {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a CANCEL arriving during expand can reach it.
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, 
								currentPlaylist.title
							);
							if(expander != null) {
								String[] files = resources.getStringArray(fileBase);
								String[] titles = resources.getStringArray(titleBase);
								String[] descriptions = resources.getStringArray(descriptionBase);
								String[] trackTypes = resources.getStringArray(trackTypeBase);
								expander.folder = currentPlaylist.folder; 
								expander.loadMode = currentPlaylist.loadMode;
								expander.playbackOrder  = currentPlaylist.playbackOrder;
								expander.repeatMode = currentPlaylist.repeatMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// built playlist.
					if((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);					
					}
					else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before any receiver
							// hears of it.
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, as in LOAD, since receivers get only
								// the id.
								Audio521440_PlaylistManager.currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio521440_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME");
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * The loader is stored in the field so CANCEL and onDestroy can mark it. The playlist is
	 * returned only when its status is set to FRESH; every other path returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// Taken before the load, so the time spent reading the file does not count toward the age.
		long now = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// A max age of 0 or less accepts any age. Otherwise, with a one-day limit of
					// 86400000 ms, a file saved 2 hours ago (age 7200000) is FRESH and one saved
					// 25 hours ago is STALE. A timestamp in the future gives a negative age, which
					// is STALE.
					if((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds))) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException f) {
				// This catch must come before IOException, because FileNotFoundException is its
				// subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every failure path goes through the single error block at the end, so exactly one
	 * ERROR_SAVING broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy, which sees SAVING, leaves this write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				//should never get here, since loader should be able to create a new one
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);					
		}
	}

	/**
	 * The field serves this instance, and the stored copy serves readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp;		
		sp = getSharedPreferences("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit(); 
			if(e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so the next readStatus already sees this status.
				e.commit();
			}
		}
	}
	
	
	/**
	 * This returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;
		sp = cw.getSharedPreferences("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/**
	 * This is true while the worker is in the first stage of either action; FRESH, STALE and later
	 * statuses read as false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

    /**
     * This is the shared prefix of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.";
	}
	
    /**
     * A save that runs straight after an expansion shows first EXPANDING and then SAVING, so this
     * stays true through both.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.action.LOAD", null, context, Audio521440_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file at any age.
		intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
 
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app960989.Audio521440.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which stage failed or was cancelled; the filename
        // and id are added only when the caller has them.
        intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev658544.app960989.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
}
