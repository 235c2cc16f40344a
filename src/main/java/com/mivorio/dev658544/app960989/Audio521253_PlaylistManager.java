/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. Requests arrive as
 * intents built from the ACTION_ constants and EXTRA_ keys, and results go back as local
 * broadcasts with the BROADCAST_ actions. A loaded or expanded playlist becomes the static
 * currentPlaylist, which a later save writes out, and AudioService is told about it. Every status
 * change goes through setStatus and is written to shared preferences, so other components can
 * check progress through readStatus and its helpers. A cancel intent is handled on the main thread
 * and marks the running loader or expander as cancelled.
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

public class Audio521253_PlaylistManager
    extends IntentService {

  /**
   * Static, so it outlives any one service instance and callers can read it through the getter. It
   * is replaced by a successful load and by a successful expand, and ACTION_SAVE writes it out.
   */
  static private Playlist currentPlaylist = null;

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It is
   * also the value that broadcastError and the not-loaded broadcast report to receivers.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled = false;

  // Usage: startService(createLoadIntent(context,XXFILENAMEXX));
  static Intent createLoadIntent(android.content.Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio521253_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // loadPlaylist checks age only when the limit is above zero, so 0 turns the staleness check
    // off.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Meaning: don't care if file is stale
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so that an unfinished write is not marked cancelled.
    // An expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // IntentService queues intents for the worker and handles them one at a time, so a cancel
      // would otherwise wait behind the job it is meant to stop. Flagging it here on the main
      // thread lets the running job see it at its next check.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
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

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is written before the filename is checked, so even a bad request leaves a
      // persisted status change.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);
      Playlist playlist = null;
      // A null or empty filename fails at once. broadcastError leaves out the filename extra when
      // it is null.
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMillis);
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Checked after loading returns. A loader cancelled mid-load leaves its status at LOADING
      // and returns null, and this check turns that case into CANCELLED_LOADING rather than a
      // not-loaded broadcast.
      if (cancelled || 
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Status here is STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        // Note: status code is set in loadPlaylist().
        // Broadcast that the playlist was not loaded.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if (playlist != null) {
        // Broadcast that the playlist was loaded.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else
    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      Playlist destPlaylist = null;
      String playlistId = "";
      if (playlist != null) {
        playlistId = playlist.id;
        // Missing extras default to resource id 0.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test. savePlaylist then rejects it and reports ERROR_SAVING.
        final boolean saveAfterExpanding =
          !("".equals(filename)) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          destPlaylist = null;
          return;
        } else
        if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId),
                    titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId),
                    trackTypes = res.getStringArray(trackTypesResId);
              // The expander is built from id and title only, so the folder and the modes are
              // copied across from the source playlist.
              expander.folder = playlist.folder;
              expander.loadMode = playlist.loadMode;
              expander.playbackOrder = playlist.playbackOrder;
              expander.repeatMode = playlist.repeatMode;
              destPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
            }
          }
        }
        // Cancellation from onStartCommand can land while expand is running. This check reports
        // that as a cancel even when destPlaylist was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (destPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given destPlaylist, before currentPlaylist switches to it.
          AudioService.onPlaylistExpanded(destPlaylist);
          // Broadcast that the playlist was expanded.
          if (destPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = destPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before
          // PLAYLIST_SAVED or ERROR.
          if (saveAfterExpanding) {
            savePlaylist(destPlaylist,filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else
    if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds at this moment. A null playlist or a missing filename
      // goes to ERROR_SAVING.
      savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
    } else
    if (ACTION_CANCEL.equals(action)) {
      // This action is handled in onStartCommand,
      // but nothing more needs to be done here in OnHandleIntent.
    }
  }


  // Returns the loaded playlist, or null if it could not be loaded.
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so the age is measured from when the request started.
        // With the one-day default, a file stamped two days earlier has an age of 172,800,000 ms,
        // which is more than 86,400,000 ms, so it is STALE. A timestamp in the future gives a
        // negative age and is treated as stale too.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this,filename);
        // A cancelled loader that has not failed sets no status here and returns null, which
        // leaves the cancel to the check in onHandleIntent.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          boolean wasLoaded = true;
          long ageMillis = currentTimeMillis - loader.timestamp;
          if (maxAgeMillis > 0L &&
              (ageMillis < 0L || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            wasLoaded = false;
          }
          if (wasLoaded) {
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * Success ends with SAVED and a saved broadcast. A null playlist, a null or empty filename, and
   * an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null &&
        filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, and the SAVING status keeps onDestroy from cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }


  /**
   * Keeps the in-memory copy and the persisted flag in step. Every status change in this class
   * goes through here.
   */
  private void setStatus(PlaylistStatus newState) {
    status = newState;
    saveStatus(STATUS_FLAG, newState);
  }


  private void saveStatus(String flagName, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(flagName, status.name());
        // commit writes synchronously, so a readStatus call that runs after this returns sees the
        // new value.
        editor.commit();
      }
    }
  }


  /**
   * Returns UNKNOWN when no status has ever been written.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_FLAG)) {
      String stringValue = prefs.getString(STATUS_FLAG, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(stringValue);
    }
    return status;
  }


  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }


  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }


  private void broadcastSaved(String filename) {
    Intent saveIntent = new Intent();
    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(saveIntent);
  }


  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name so receivers can tell which operation failed and how. The filename
    // and playlist id are added only when they are non-null.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }


  /** General action constants. */

  static private final String ACTION_PREFIX = "com.mivorio.dev658544.app960989.Audio521253.PlaylistManager.";

  /**
   * Broadcast actions extend the action prefix, so they share its namespace.
   */
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  public static String getActionPrefix() { return ACTION_PREFIX; }


  /** Preferences file holding the status flag */

  static private final String PREFS_NAME = "com.mivorio.dev658544.app960989.Audio521253.PlaylistManager";


  /** Action and broadcast constants */

  static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR   = BROADCAST_PREFIX + "ERROR";

  /** Flag names */

  static final String STATUS_FLAG       = "STATUS";


  /** Field constants */

  static private final String EXTRA_PREFIX = "com.mivorio.dev658544.app960989.PlaylistManager.";

  /**
   * Extras use their own prefix, which is separate from the action prefix.
   */
  static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS   = EXTRA_PREFIX + "extra.STATUS";


  /** Other constants */

  static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60000L;  // 1 day


  /** Constructor */

  public Audio521253_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio521253_PlaylistManager");
  }

}
