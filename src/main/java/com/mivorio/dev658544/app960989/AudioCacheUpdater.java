/*
 * Updates a track's download record in a cache map and saves it, on the IntentService's worker
 * thread. onStartCommand puts the service in the foreground before queuing the intent.
 * onHandleIntent takes the map from AudioCacheService, from the file or new, changes it, and then
 * saves it unless onDestroy has set the shared cancelled flag in the meantime. Every path ends in
 * one local broadcast.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache map that is not AudioCacheService's current one. SET_DOWNLOADED
 * takes the map's file name (AUDIO_CACHE_FILENAME), the track (KEY) and its file (PATH); the map
 * is the registered one, else it is read from its file, else a new one. KEY is marked cached and
 * DOWNLOADED with PATH's file name, and the map is saved. The result, SAVED, CANCELLED (the
 * service was stopped before the save) or ERROR, carries every extra of the request. Started as a
 * foreground service, so it shows a notification on the service's "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread and the worker reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.PATH");
        String result;
        try {
            // The registered map comes first, so any entries already held in memory under this
            // name are kept and saved along with the new one.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of the default capacity; any other
                    // IOException from load skips the update and gives ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last part of PATH is stored, e.g. "/data/x/cache/track7.mp3" is recorded as
            // "track7.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the three changes, so a registered map has already been changed in
            // memory even when the result is CANCELLED; only the write to the file is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev658544.app960989.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so a receiver can tell which KEY and PATH the result
        // belongs to.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
