/*
 * Saves a cache map to its file on the IntentService's worker thread and reports the outcome by
 * local broadcast. onStartCommand puts the service in the foreground and hands the intent to the
 * queue, and onHandleIntent then reads the map that AudioCacheService has registered under the
 * requested name. onDestroy runs on the main thread and sets the shared cancelled flag, which the
 * worker reads before it writes.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, and broadcasts SAVED; or CANCELLED (the service was stopped before the write)
 * or ERROR. Every result carries FILENAME. Started as a foreground service, so it shows a
 * notification on the service's "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread and onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start posts the same notification id, so several queued saves share a single
        // notification.
        startForeground(R.id.audio_cache_saver_notification,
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
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;
        // The flag is read only once, before the write; a stop that arrives while save runs does
        // not interrupt it, and the result is still SAVED.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is the last word of the action, e.g. "...AudioCacheSaver.broadcast.SAVED",
        // so a receiver registers one action per outcome it wants.
        Intent broadcast = new Intent("com.mivorio.dev658544.app960989.AudioCacheSaver.broadcast." + result);
        // LocalBroadcastManager requires every category of the intent to be in the filter, so
        // receivers' filters must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
