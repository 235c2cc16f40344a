/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast. A start intent carries the source URI, target path and options; onHandleIntent
 * reads them, download fetches the file through FileFetcher under a Wi-Fi lock, and
 * ProgressReporter relays progress. Cancel intents are checked in onStartCommand on the main
 * thread, which sets the shared cancelled flag that the worker and the reporter read. Every
 * broadcast copies the request's extras, so receivers can match it to their request.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast Action: Fired when file begins downloading
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast Action: Fired when file has finished downloading
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev658544.app960989.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast Action: Fired when progress has been made on the download
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev658544.app960989.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast Action: Fired when the download has been cancelled
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev658544.app960989.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast Action: Fired when a download failed due to an error
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev658544.app960989.FileDownloader.broadcast.ERROR";

    /**
     * Action: Instructs the service to cancel the current operation. Pass data set in {@link #EXTRA_FROM_URI} to indicate which operation.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev658544.app960989.FileDownloader.action.CANCEL";

    /**
     * Extra: Download from (or cancel) this URI.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev658544.app960989.extra.FROM_URI";
    /**
     * Extra: Download to this path
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev658544.app960989.extra.TO_PATH";
    /**
     * Extra: Accept header to use for the download
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev658544.app960989.extra.ACCEPT_HEADER";
    /**
     * Extra (ArrayList): Mime types that are not acceptable for the download
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev658544.app960989.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Extra (boolean): If download file already exists, overwrite it (default: yes)
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev658544.app960989.extra.OVERWRITE";

    /**
     * Extra (long): Downloaded bytes so far
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev658544.app960989.extra.PROGRESS_BYTES";

    /**
     * Extra (long): Total bytes to download
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev658544.app960989.extra.TOTAL_BYTES";

    /**
     * Extra (String): An error message from the failed download
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE";

    /**
     * Extra (long): Cancel commands older than the current download are ignored
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev658544.app960989.extra.TIMESTAMP";

    /**
     * Source URI and start time of the running download, written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it once the fetch returns.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a fetch still in progress sees the cancel through onProgress.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                    // A missing timestamp reads as 0 and counts as valid. Example: with the
                    // current download stamped 200, a cancel stamped 150 is ignored, while one
                    // stamped 250 or 0 passes.
                    long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean validTimestamp = true;
                    if (intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp) {
                        validTimestamp = false;
                    }
                    // && binds tighter than ||, so a cancel with no URI stops whatever is running
                    // regardless of timestamp, while one with a URI must be non-empty, equal the
                    // current download's URI and carry a valid timestamp.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                        // Reports the running download's URI, not the one in the cancel intent,
                        // which may be null.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The intent is still handed to the IntentService queue whether or not it cancelled
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel that matched no download in onStartCommand is queued here too: it has no work.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These overwrite the fields onStartCommand reads, so from here on a cancel is compared
        // against this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target ends the request with an ERROR broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence: even if download returned a file, only CANCELLED is sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means download has already sent ERROR, so nothing more is broadcast.
        if (downloadedFile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            // The path sent is the resolved file, which differs from EXTRA_TO_PATH when that named
            // a directory.
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reporter for the current fetch, kept as a field so onStartCommand and onDestroy can flag it;
     * null until the first fetch starts.
     */
    ProgressReporter progressReporter;

    /**
     * Resolves the target file, skips the fetch when the file exists and overwrite is false, and
     * otherwise sends DOWNLOADING and fetches under a Wi-Fi lock. Returns the file on success, or
     * null after an IOException, which it reports as ERROR itself.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // A directory target takes a file name guessed from the URI; the
            // IllegalArgumentException below is not caught by the IOException handler.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if (!overwrite && file.exists()) {
            // The existing file is returned without a DOWNLOADING broadcast, so the caller goes
            // straight to DOWNLOADED.
            return file;
        }
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
            // The reporter gets its own copy of the request intent to take extras from.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld guards the release for the case where acquire failed or was skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Receives FileFetcher callbacks for one download: the total size, the chunk size between
     * reports, and each progress step, which it rebroadcasts with the request's extras.
     */
    final class ProgressReporter implements FileFetcher.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a total of 100,000,000 bytes gives 5,000,000; a total of 10,000,000 gives
         * 500,000, below the floor, so 2,097,152. Before setTotalBytes is called, totalBytes is 0
         * and the floor applies.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * After a cancel no more PROGRESS broadcasts go out; the value returned is the flag
         * itself, true once a cancel or onDestroy has set it.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }

    /**
     * Copies the request extras only when there are any, then sets EXTRA_FROM_URI, which may be
     * null.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message may be null when the IOException carried none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
