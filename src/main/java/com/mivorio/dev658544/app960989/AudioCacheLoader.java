/*
 * IntentService that loads one saved cache map per request on its worker thread. It reports the
 * outcome as a local broadcast whose action ends in the result word. A cancelled load is still
 * read but never registered.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file FILENAME, registers it with
 * AudioCacheService.registerCache under that name, and broadcasts LOADED; or FILE_NOT_FOUND,
 * CANCELLED (the service was stopped during the read) or ERROR. Every result carries FILENAME and
 * the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev658544.app960989.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked only after the whole file has been read, so a stop during the read still
            // finishes it and then discards the map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered before LOADED is sent, so the service finds it under fileName
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a loaded file gives an action ending in AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.mivorio.dev658544.app960989.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev658544.app960989.extra.FILENAME", fileName);
        // When the request lacks the flag, false is sent.
        broadcast.putExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev658544.app960989.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
