/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, starts their
 * downloads, saves and loads the map through helper services, and reports every result to clients
 * as local broadcasts. Clients reach it through start intents handled in onStartCommand, or by
 * binding and calling its public methods directly. Download results return as FileDownloader
 * broadcasts, which update the current map, adjust the pending set and the active-download count,
 * and drop foreground mode once the count reaches zero. Save and load results return to their own
 * receivers, which compare the reported name with savingFileName or loadingFileName so that stale
 * results are ignored. A static registry shares maps by file name with other components and
 * outlives any single service instance.
 */
package com.mivorio.dev658544.app960989;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service (onStartCommand) and as a bound one (onBind hands out a binder
 * wrapping this instance). Most state is touched from broadcast receivers and client calls with no
 * locking, so it relies on these arriving on one thread.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

  // Current key in our cache map
  private String currentFileName = "";
  // Next key in our cache map (only non-empty when save in progress)
  private String pendingFileName = "";
  // Key for map that is being saved now (only non-empty when save in progress)
  private String savingFileName;
  // Key for map that is being loaded now (only non-empty when load in progress)
  private String loadingFileName;

  // The audio items that we're tracking/caching
  private AudioCacheMap cache;

  /**
   * URIs whose downloads this instance started or saw reported as DOWNLOADING. It is null rather
   * than empty when nothing is pending: each removal site resets it to null once empty, and
   * isPending treats null as "not pending".
   */
  private Set<String> pendingDownloads;
  /**
   * Counts foreground holds. It goes up in addForegroundNotification and down when a counted
   * download finishes, is cancelled or fails. Each decrement clamps it at zero, and reaching zero
   * triggers a save if modified and stopForeground.
   */
  private int activeDownloads;

  /**
   * The four receivers are registered in onCreate only while null, and are unregistered and nulled
   * again in onDestroy, so a second onCreate on the same instance cannot register them twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private NotificationManager notificationManager;
  /**
   * Built lazily and reused for the start notification and every progress update, so all of them
   * share one channel, title and icon.
   */
  private NotificationCompat.Builder notificationBuilder;

  // Shared map of all loaded caches, by file name
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Compared with lastSaved by isModified. Example: a status change stamps 1000 and a save
   * completing at 1500 stamps lastSaved, so the map is unmodified; the next change at 2000 makes
   * it modified again.
   */
  private long lastModified;
  private long lastSaved;

  /**
   * Optional extra listener that receives each status change after the broadcast has been sent.
   */
  private StatusListener statusListener;
  /**
   * Installed on every map this service makes current. Each item state change stamps lastModified,
   * which makes the map count as modified, then broadcasts STATUS_CHANGE and finally calls the
   * external listener if one is set.
   */
  private StatusListener statusForwarder = new StatusListener() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheState state) {
      lastModified = System.currentTimeMillis();
      notifyStateChange(fileName, state);
      if(statusListener != null) {
        statusListener.onStatusChanged(fileName, state);
      }
    }
  };

  // Communication with clients via local broadcasts
  LocalBroadcastManager broadcastManager;

  /**
   * Capacity given to every AudioCacheMap this service creates, both in onCreate and in
   * setCurrent.
   */
  static int defaultCapacity() {
    return 1024;
  }

  /**
   * Sends the state as its enum name string, so receivers can turn it back into a CacheState with
   * valueOf.
   */
  private void notifyStateChange(final String fileName, final CacheItem.CacheState state) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.STATUS_CHANGE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.STATUS", state.name());
    i.putExtra("com.mivorio.dev658544.app960989.extra.FILE", fileName);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Announces a finished download together with its source URI and local path. It is used for
   * downloads into the current map and for those recorded by AudioCacheUpdater.
   */
  final void notifyDownloaded(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev658544.app960989.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Sent by startDownload in place of DOWNLOADED when the file is already on disk and overwrite
   * was not requested.
   */
  private void notifyAlreadyCached(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.ALREADY_IN_CACHE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev658544.app960989.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Sent after an ordinary load of the current map or after a successful merge-and-delete load.
   */
  final void notifyLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Shared by saver and loader cancellations, and carries the map file name rather than a URI.
   */
  final void notifyCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  final void notifyDeleted(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev658544.app960989.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, so listeners on the ERROR
   * action must allow the message to be absent.
   */
  final void notifyError() {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FILE", "");
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Same ERROR action as notifyError, with a message added. Callers pass a source URI as fileName
   * here, so FILE holds either a map name or a URI depending on the sender.
   */
  final void notifyErrorMessage(final String fileName, final String msg) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE", msg);
    i.putExtra("com.mivorio.dev658544.app960989.extra.FILE", fileName);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Runs in a fixed order: the broadcast manager is obtained first because every receiver
   * registration below goes through it, and the channel is created before any notification is
   * built against the "audio_cache" id.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Create broadcast manager for local broadcasts
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Prepare notification channel
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel id must match the one passed to NotificationCompat.Builder in
      // getNotificationBuilder. Low importance, secret lock-screen visibility, and no badge,
      // lights or vibration keep download progress quiet.
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Initialize cache object
    if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
      cache = new AudioCacheMap(defaultCapacity(), deleteListener);
    }
    cache.statusListener = statusForwarder;
    // Now listen for file download result broadcasts from FileDownloader
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter();
      downloaderFilter.addAction("com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev658544.app960989.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.mivorio.dev658544.app960989.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev658544.app960989.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    // Now listen for all result broadcasts from AudioCacheSaver
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter();
      saverFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        this.broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // savingFileName starts as null and becomes "" here. Both values fail equals against any
        // real file name, so no save counts as running.
        this.savingFileName = "";
      }
    }
    // Now listen for all result broadcasts from AudioCacheLoader
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter();
      loaderFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        this.broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        this.loadingFileName = "";
      }
    }
    // Now listen for all result broadcasts from AudioCacheUpdater
    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter();
      updaterFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        this.broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing more than get the service
   * created and running, and any unknown action is ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // getAction is dereferenced without a null check, so every start intent must carry one of the
    // actions tested below.
    String action = intent.getAction();
    if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.START")) {
    } else if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.SAVE_CACHE")) {
      // Incoming intent: save cache
      String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current map's name. If that is empty too,
      // the name stays empty and startSaver ignores the request.
      if(fileName == null || fileName.length() == 0) {
        if(this.currentFileName != null && this.currentFileName.length() > 0) {
          fileName = this.currentFileName;
        }
      }
      // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than the
      // last confirmed save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.ONLY_IF_CHANGED", false);
      if(!onlyIfChanged || isModified()) {
        saveCache(fileName);
      }
    } else if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.LOAD_CACHE")) {
        // Incoming intent: load cache
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        if(fileName == null || fileName.length() == 0) {
          if(this.currentFileName != null && this.currentFileName.length() > 0) {
            fileName = this.currentFileName;
          }
        }
        // startLoader ignores empty names and any name that is already loading.
        startLoader(fileName);
    } else if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.SET_ITEM")) {
    } else if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.DOWNLOAD")) {
      // Get required download info from the intent
      String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
      // OVERWRITE forces a new download even when the file is already cached. AUTOPLAY and its
      // PendingIntent travel with the download and are fired when it completes.
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
    } else if(action.equals("com.mivorio.dev658544.app960989.AudioCache.action.DELETE")) {
      // Get required delete info from the intent
      String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    // START_NOT_STICKY: after being killed, the service is not restarted unless further start
    // intents are pending.
    return START_NOT_STICKY;
  }

  /**
   * Called once per startDownload that is not already pending; a call that then finds the file
   * cached or cannot start takes it back with removeForegroundNotification. Every call reuses the
   * same notification id, so there is only ever one download notification.
   */
  private void addForegroundNotification(Notification notification) {
    // startForeground with the same id replaces the shown notification instead of adding another
    // one.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Undoes one addForegroundNotification. When the count falls to zero or below, it is clamped to
   * zero and foreground mode ends, removing the notification (true).
   */
  private void removeForegroundNotification() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
  }

  // Start save of requested cache

  private void saveIfModified() {
    // Saves under currentFileName; startSaver ignores the call when that name is empty.
    if(isModified()) {
      startSaver(currentFileName, cache);
    }
  }

  private void saveCache(String fileName) {
    startSaver(fileName, cache);
  }

  /**
   * Only one save is tracked at a time. A request for the name already being saved is dropped,
   * while a different name takes over savingFileName, so the result for the earlier name no longer
   * matches in AudioCacheSaverReceiver. Example: saving "a" and then "b" before "a" finishes
   * leaves savingFileName as "b", and the SAVED broadcast for "a" is ignored.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if(fileName != null && fileName.length() > 0 && map != null) {
      if(!fileName.equals(savingFileName)) {
        // Not saving this one yet, so start it
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so getCache returns it for
        // the whole save.
        registerCache(fileName, map);
        i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
        savingFileName = fileName;
        // ContextCompat starts it as a foreground service on Android O and later, and as a plain
        // start below that.
        ContextCompat.startForegroundService(this, i);
      }
    }
  }

  /**
   * Like startSaver, but it tracks loadingFileName. It also clears pendingFileName when it names
   * the same file, so a finished save does not start that load a second time.
   */
  final void startLoader(String fileName) {
    if(fileName != null && fileName.length() > 0) {
      if(!fileName.equals(loadingFileName)) {
        // Not loading this one yet, so start it
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(i);
        if(fileName.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }

  // Static method for other components to register their maps
  public static void registerCache(String mapId, AudioCacheMap map) {
    if(mapId != null && mapId.length() > 0) {
      if(cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if(cacheMaps != null) {
        if(map != null) {
          cacheMaps.put(mapId, map);
        } else {
          cacheMaps.remove(mapId);
        }
      }
    }
  }

  // Static method for other components to get their maps
  public static AudioCacheMap getCache(String mapId) {
    AudioCacheMap result = null;
    if(mapId != null && mapId.length() > 0 && cacheMaps != null) {
      result = cacheMaps.get(mapId);
    }
    return result;
  }

  /**
   * Given to every map this service owns. It reports deletions that the map itself performs as
   * DELETED, or as an error with a message when the file could not be removed.
   */
  private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
    @Override
    public void onDelete(String id, String path, boolean deleted) {
      if(deleted) {
        notifyDeleted(id, path);
      } else {
        notifyErrorMessage(id, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Asks the loader to read another map file with MERGE_AND_DELETE set. The LOADED merge branch in
   * AudioCacheLoaderReceiver then merges the current items into it, deletes the file and marks it
   * not found. Names already marked not found, and the current name, are skipped.
   */
  public final void mergeAndDelete(String fileName) {
    if(fileName.length() > 0) {
      if(!isMarkedNotFound(this, fileName)) {
        if(!fileName.equals(currentFileName)) {
          // Load the cache map from the file
          Intent i = new Intent(this, AudioCacheLoader.class);
          i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
          // Merge into the current map and delete the file afterwards
          i.putExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE", true);
          // And start the loader
          startService(i);
      }
      }
      // else was previously marked not found
    }
    // else, ignore empty names
  }

  /**
   * Registers the current map again before saving, so the registry entry points at the object
   * actually in use.
   */
  private void saveCurrent() {
    registerCache(currentFileName, cache);
    saveCache(currentFileName);
  }

  /**
   * If no map is registered under fileName, a fresh map becomes current at once and is filled by
   * the loader. Otherwise the registered map is adopted. Either way the old map's items are merged
   * into it only when allowMerge is true. currentFileName changes last.
   */
  private void setCurrent(String fileName, boolean allowMerge) {
    // A registered map is reused as is, without a new load; only an unregistered name triggers a
    // load.
    AudioCacheMap newCache = getCache(fileName);
    if(newCache == null) {
      // Create a new empty map and load it
      newCache = new AudioCacheMap(defaultCapacity(), deleteListener);
      registerCache(fileName, newCache);
      // The load result arrives later. The ordinary LOADED branch then calls setCurrent again,
      // this time with whatever map is registered under the name.
      startLoader(fileName);
    }
    // Copy any current cache state (unless same as previous)
    newCache.deleteListener = deleteListener;
    newCache.statusListener = statusForwarder;
    // The identity check stops a map from being merged into itself when setCurrent is called again
    // for the current name.
    if(allowMerge && cache != null && newCache != cache) {
      newCache.merge(cache);
    }
    cache = newCache;
    currentFileName = fileName;
  }

  /**
   * The first selection (when no name is current yet) merges items tracked so far into the chosen
   * map. Later switches save the old map under its name first, and the new map starts unmerged.
   * Example: after onCreate the unnamed map holds items; selectFile("x") folds them into the map
   * for "x".
   */
  public final void selectFile(String fileName) {
    if(fileName.length() > 0) {
      if(cache != null) {
        if(!fileName.equals(currentFileName)) {
          if (currentFileName == null || currentFileName.length() <= 0) {
            setCurrent(fileName, true);
          } else {
              saveCurrent();
            setCurrent(fileName, false);
          }
        }
      }
      else {
        setCurrent(fileName, false);
      }
    }
  }

  /**
   * Strictly newer: a change stamped in the same millisecond as the save does not count as
   * modified.
   */
  private boolean isModified() {
    return lastModified > lastSaved;
  }

  /**
   * Receivers are unregistered before the final save starts, so this instance never handles that
   * save's result and lastSaved is not updated for it.
   */
  @Override
  public void onDestroy() {
    if(this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Reset saving status
      this.savingFileName = "";
    }
    if(this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      // Reset loading status
      this.loadingFileName = "";
    }
    if(this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Save last in case untracked state changed
    saveIfModified();
    // Listeners are detached because the map may stay in the static registry after this service is
    // gone.
    if(cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Acts only on results whose name matches savingFileName. Whatever the outcome, it clears
   * savingFileName and then starts any deferred load held in pendingFileName.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // Save was successful
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          // Make sure didn't change or canceled..
          lastSaved = System.currentTimeMillis();
          Intent i = new Intent();
          i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(i);
          savingFileName = "";
          // A non-empty pendingFileName is loaded only after the save ends, so a load never runs
          // over an unfinished save.
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Save was canceled
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          // Make sure didn't change or canceled..
          notifyCancelled(fileName);
          savingFileName = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          notifyError();
          savingFileName= "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of load: ordinary loads tracked by loadingFileName, and merge-and-delete
   * loads started by mergeAndDelete, which carry MERGE_AND_DELETE and never touch loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // Load was successful
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        // Merge loads proceed only when the loaded map is registered under its own name and that
        // name is not the current one. Otherwise success stays false and nothing is broadcast.
        boolean merge = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE", false);
        if(merge) {
          boolean success = false;
          // Backup load (for deleted downloads)
          if(fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
              // Just load the map and merge it with the current one
              AudioCacheMap newCache = getCache(fileName);
              if(newCache != null) {
                // Replace the current map with the merged map
                if(newCache != null) {
                  // Copy any current cache state (unless same as previous)
                  newCache.deleteListener = deleteListener;
                  newCache.statusListener = statusForwarder;
                  // The current items are merged into the loaded map, which then replaces the
                  // current one and is registered under currentFileName, so the current name now
                  // resolves to the combined map.
                  if(newCache != cache && cache != null) {
                    newCache.merge(cache);
                  }
                  cache = newCache;
                  registerCache(currentFileName, cache);
                }
                // Now delete the saved file
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if(file.exists()) {
                  // The outcome of the delete is not checked; the name is marked not found either
                  // way, so mergeAndDelete will not load this file again.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean ok) {
                      // Deleted or not, meh..
                    }
                  }).execute(path);
                }
                // And remember that we've cleared it
                markNotFound(AudioCacheService.this, fileName);
                // So we don't reload the old map later
                if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  // Dropping the registry entry keeps a later getCache on the old name from
                  // returning the combined map.
                  cacheMaps.remove(fileName);
                }
                success = true;
              }
            }
          }
          if(success) {
            // Yeah!!
            lastModified = System.currentTimeMillis();
            notifyLoaded(fileName);
          }
        } else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
          // Load was successful
          setCurrent(fileName, true);
          if (fileName != null && fileName.equals(pendingFileName)) {
            pendingFileName = "";
          }
          // Now tell clients
          lastModified = System.currentTimeMillis();
          notifyLoaded(fileName);
          loadingFileName = "";
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Load was canceled
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          notifyCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // Cache file was not found
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE", false);
        // A missing file during a merge load is recorded so mergeAndDelete skips it later. A
        // missing file during an ordinary load is reported only as a generic error.
        if(merge) {
          if (fileName != null && fileName.length() > 0) {
            markNotFound(AudioCacheService.this, fileName);
          }
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          notifyError();
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Load failed
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without any broadcast.
        if (!merge && fileName != null && fileName.equals(loadingFileName)) {
          notifyError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Each downloader broadcast carries the map name that startDownload or cancelDownload attached.
   * A result is acted on when that name is current, or when the current map tracks the URI even
   * though the name differs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.AUDIO_CACHE_FILENAME");
      // Downloads started for the current cache map are always handled
      boolean isCurrent = fileName != null && fileName.equals(currentFileName);
      // Marks the item DOWNLOADING and records it as pending, but does not change activeDownloads;
      // only startDownload raises that count.
      if ("com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.TO_PATH");
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            addPending(fromUri);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev658544.app960989.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
      // A separate if rather than else-if; since the action matches at most one string, the result
      // is the same.
      if ("com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.TO_PATH");
            // The downloaded flag and the DOWNLOADED state are set as two separate calls on the
            // map.
            cache.setDownloaded(fromUri, true);
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent play = intent.getParcelableExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT");
              if (play != null) {
                try {
                  // A cancelled PendingIntent throws CanceledException, which is ignored so the
                  // rest of the bookkeeping still runs.
                  play.send();
                } catch (PendingIntent.CanceledException ce) {
                  // Ignore..
                }
              }
            }
            // active is read before the URI leaves pendingDownloads, because isPending would
            // return false afterwards.
            boolean active = isCurrent || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(fromUri, toPath);
            if (active) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                // All done
                activeDownloads = 0;
                // The save is started before foreground mode ends, once the last counted download
                // completes.
                saveIfModified();
                stopForeground(true);
              }
            }
          }
          // For a map that is not current, the download is passed to AudioCacheUpdater. It gets
          // all the original extras plus KEY, PATH and the map name, and its answer returns
          // through AudioCacheUpdaterReceiver. This also runs when the current map tracked the
          // URI.
          if (!isCurrent) {
            // Not the current map, so let AudioCacheUpdater record the download in its map
            String toPath = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.TO_PATH");
            if(fileName != null && !fileName.isEmpty()
                && fromUri  != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
              Intent update = new Intent("com.mivorio.dev658544.app960989.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if(intent != null) {
                update.putExtras(intent.getExtras());
              }
              update.putExtra("com.mivorio.dev658544.app960989.extra.AUDIO_CACHE_FILENAME", fileName);
              update.putExtra("com.mivorio.dev658544.app960989.extra.KEY", fromUri);
              update.putExtra("com.mivorio.dev658544.app960989.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, update);
            }
          }
        }
      } else if ("com.mivorio.dev658544.app960989.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if(isCurrent || cache.isTracked(fromUri)) {
            // Missing extras default to 0. Both values are cast to int for the progress bar.
            long progress = intent.getLongExtra("com.mivorio.dev658544.app960989.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev658544.app960989.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.TO_PATH");
            String shownName = "";
            if (toPath != null) {
              // The shown name is the text after the last '/', or after the last backslash when
              // there is no '/'. Example: "/data/audio/song.mp3" gives "song.mp3", and a bare
              // "song.mp3" is shown whole.
              int pos = toPath.lastIndexOf('/');
              if (pos < 0) {
                pos = toPath.lastIndexOf('\\');
              }
              if (pos >= 0) {
                pos++;
                shownName = toPath.substring(pos);
              } else {
                shownName = toPath;
              }
            }
            Notification notification = getNotificationBuilder()
                .setContentText(shownName)
                .setProgress((int) total, (int) progress, false)
                .build();
            // Uses the same id as startForeground, so progress updates replace the foreground
            // notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.mivorio.dev658544.app960989.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if(isCurrent || cache.isTracked(fromUri)) {
            // Every matching cancel sets the item state, but only current or pending downloads are
            // counted down.
            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
            if(isCurrent || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                // All done
                activeDownloads = 0;
                saveIfModified();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.mivorio.dev658544.app960989.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if(isCurrent || cache.isTracked(fromUri)) {
            cache.setState(fromUri, CacheItem.CacheState.ERROR);
            // A non-empty message is broadcast with the source URI in FILE; otherwise a generic
            // error with an empty FILE is sent.
            final String errorMsg = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE");
            if (errorMsg != null && errorMsg.length() > 0) {
              Intent i = new Intent();
              i.setAction("com.mivorio.dev658544.app960989.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE", errorMsg);
              i.putExtra("com.mivorio.dev658544.app960989.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(i);
            } else {
              notifyError();
            }
            if(isCurrent || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                // All done
                activeDownloads = 0;
                saveIfModified();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receives the results of AudioCacheUpdater for downloads recorded into maps that were not
   * current. SAVED always announces DOWNLOADED and fires autoplay when requested, but only pending
   * keys count activeDownloads down.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // Updater was successful
        String key = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.KEY");
        if(key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", false);
          if(autoplay) {
            PendingIntent play = intent.getParcelableExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT");
            if (play != null) {
              try {
                play.send();
              } catch (PendingIntent.CanceledException ce) {
                // Ignore..
              }
            }
          }
          if(isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              // All done
              activeDownloads = 0;
              saveIfModified();
              stopForeground(true);
            }
          } else {
            notifyDownloaded(key, path);
          }
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Updater was canceled
        String key = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              // All done
              activeDownloads = 0;
              saveIfModified();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              // All done
              activeDownloads = 0;
              saveIfModified();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Returning true makes the system call onRebind, not onBind, when clients bind again after all
   * have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // We support rebinding
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind creates a new binder that wraps this same service instance.
    return new AudioBinder<AudioCacheService>(this);
  }

  /**
   * Convenience form: no overwrite, no autoplay and no playback intent.
   */
  public final boolean download(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * ArraySet keeps the small pending set compact; adding a URI twice, from startDownload and from
   * the DOWNLOADING broadcast, leaves a single entry.
   */
  private void addPending(String fromUri) {
    if(pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Safe to call with a null URI or before any download has been recorded.
   */
  final boolean isPending(String fromUri) {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }

  /**
   * Because the builder is shared, values set by one caller (such as progress) stay on it for the
   * next build unless overwritten. setOnlyAlertOnce stops repeated updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory("service")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already pending, already cached on disk, or a download was
   * started; it returns false otherwise. Foreground mode is entered before any check, and each
   * path that does not start a download calls removeForegroundNotification to undo it. A repeat
   * call for a pending URI returns before touching the count.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent play) {
    if(isPending(fromUri)) {
      return true;
    } else {
      Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();
      addForegroundNotification(notification);
      if (cache != null && fromUri != null && fromUri.length() > 0) {
        if (!overwrite && cache.isCached(fromUri)) {
          String toPath = cache.getFilePath(fromUri);
          File file = new File(toPath);
          // An item marked cached whose file is gone falls through and is downloaded again.
          if (file.exists()) {
            // Already done, just notify the caller
            cache.setState(fromUri, CacheItem.CacheState.READY);
            notifyAlreadyCached(fromUri, toPath);
            removeForegroundNotification();
            return true;
          }
        }
        // When cache storage is unavailable, the method falls through to undo the foreground hold
        // and return false.
        if (CachePreferences.isCacheAvailable()) {
          cache.setState(fromUri, CacheItem.CacheState.QUEUED);
          File folder = new File(cache.getCacheFolder());
          folder.mkdirs();
          // The file name is stored in the map before the intent is built, because TO_PATH is read
          // back through getFilePath.
          String fileName = cache.createFileName(fromUri);
          cache.setFileName(fromUri, fileName);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
          intent.putExtra("com.mivorio.dev658544.app960989.extra.TO_PATH", cache.getFilePath(fromUri));
          intent.putExtra("com.mivorio.dev658544.app960989.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY", autoplay);
          // Tags the request with the map that is current now, so the receiver can tell whether
          // the result still belongs to the current map after selectFile has switched maps.
          intent.putExtra("com.mivorio.dev658544.app960989.extra.AUDIO_CACHE_FILENAME", currentFileName);
          intent.putExtra("com.mivorio.dev658544.app960989.extra.TIMESTAMP", System.currentTimeMillis());
          if(play != null) {
            intent.putExtra("com.mivorio.dev658544.app960989.extra.AUTOPLAY_INTENT", play);
          }
          intent.putExtra("com.mivorio.dev658544.app960989.extra.OVERWRITE", false);
          // Reject HTML responses
          ArrayList<String> unacceptable = new ArrayList<String>();
          unacceptable.add("text/html");
          // Responses of type text/html are listed as unacceptable, so such a response does not
          // become the audio file.
          intent.putStringArrayListExtra("com.mivorio.dev658544.app960989.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
          startService(intent);
          // Recorded as pending only after the service start, so a failed startService call throws
          // before anything is added.
          addPending(fromUri);
          return true;
        }
      }
      // else, couldn't start..
    }
    removeForegroundNotification();
    return false;
  }

  /**
   * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader answers with a
   * CANCELLED broadcast, and that handler updates the state and the counts.
   */
  public final void cancelDownload(final String fromUri) {
    if(cache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = cache.getState(fromUri);
      if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent i = new Intent("com.mivorio.dev658544.app960989.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        i.putExtra("com.mivorio.dev658544.app960989.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev658544.app960989.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.mivorio.dev658544.app960989.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
      }
    }
  }

  /**
   * Returns true whenever storage is available and the item is cached, even though deletion runs
   * asynchronously and may still fail; the outcome arrives later as DELETED or as an error
   * broadcast. An empty path also returns true without any change, and a file already gone only
   * resets the item with no broadcast.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    if(cache != null && fromUri != null && fromUri.length() > 0) {
      if(CachePreferences.isCacheAvailable()) {
        if(cache.isCached(fromUri)) {
          // Delete the downloaded file and mark the item as no longer downloaded
          final String path = cache.getFilePath(fromUri);
          if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
              new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                  if(deleted) {
                    // The delete callback clears the downloaded flag and returns the item to
                    // READY, so a later startDownload fetches it again.
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    notifyDeleted(fromUri, path);
                  } else {
                    notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else {
              // File doesn't actually exist anymore!
              cache.setDownloaded(fromUri, false);
              cache.setState(fromUri, CacheItem.CacheState.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This and the delegates below forward to the current map, returning "", false,
   * CacheItem.empty() or doing nothing when no map is set, as after onDestroy.
   */
  public final String getCacheFolder() {
    if (cache != null) {
      return cache.getCacheFolder();
    }
    return "";
  }

  public final CacheItem getItem(String key) {
    if(cache != null) {
      return cache.getItem(key);
    }
    return CacheItem.empty();
  }

  public final boolean isTracked(String key) {
    if(cache != null) {
      return cache.isTracked(key);
    }
    return false;
  }

  public final boolean isCached(String key) {
    if(cache != null) {
      return cache.isCached(key);
    }
    return false;
  }

  public final void setDownloaded(String fromUri, boolean downloaded) {
    if(cache != null) {
      cache.setDownloaded(fromUri, downloaded);
    }
  }

  public final void setProgress(String fromUri, int progress) {
    if(cache != null) {
      cache.setProgress(fromUri, progress);
    }
  }

  public final void setStatus(String fromUri, CacheItem.CacheState status) {
    if(cache != null) {
      cache.setState(fromUri, status);
    }
  }

  public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
    if(cache != null) {
      cache.setProgressState(fromUri, progress, status);
    }
  }
  public final String getFilePath(String key) {
    if(cache != null) {
      return cache.getFilePath(key);
    }
    return "";
  }
  public final String getPartialPath(String key) {
    if(cache != null) {
      return cache.getPartialPath(key);
    }
    return "";
  }

  /**
   * Persists a not-found flag under the key "notfound_" plus the file name in private preferences,
   * so it survives restarts. apply writes it to disk asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if(fileName != null && fileName.length() > 0) {
      SharedPreferences shares = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(shares != null) {
        SharedPreferences.Editor editor = shares.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for an empty name or one that has never been marked.
   */
  private static boolean isMarkedNotFound(Context context, String fileName) {
    boolean result = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences shares = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (shares != null) {
        result = shares.getBoolean("notfound_" + fileName, false);
      }
    }
    return result;
  }
}
