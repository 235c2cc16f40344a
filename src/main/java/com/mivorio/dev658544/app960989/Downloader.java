/*
 * Reads a stream server's status in two steps on a TrackInfoTask. doInBackground fetches and
 * parses the page and stores the uri and an error code in fields. onPostExecute turns a null
 * result into an onError call followed by onDownloaded with the shared empty result, so the
 * listener gets exactly one onDownloaded for each run.
 */
package com.mivorio.dev658544.app960989;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the status page (/7.html) of the server that sends a live stream, given the stream's uri,
 * and reads it into a DownloadResult. The listener hears of it on the main thread: onError first
 * when there is no status, then onDownloaded, with DownloadResult.empty() after an error.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

    public interface DownloadListener {

        void onDownloaded(DownloadResult result);

        /**
         * @param url the uri given to execute
         * @param code -1 when the page could not be fetched, -3 when it does not parse
         */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * Both fields are written in doInBackground and read in onPostExecute for the same run.
     */
    private String url;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            // The connection, or the read, failed, including a timeout.
            errorCode = -1;
            return null;
        }
        DownloadResult result = DownloadResult.parse(page);
        if (result == null) {
            errorCode = -3;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = DownloadResult.empty();
        }
        listener.onDownloaded(result);
    }

    /**
     * Reads at most the first 4 KB of the page: a server that answers with the stream itself would
     * otherwise never end. The browser's User-Agent asks for the page rather than the stream.
     */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Keeps the stream's protocol, host and port but replaces its path and query with /7.html.
        // A uri without a port gives -1, which URL takes to mean the protocol's default port.
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Each limit is 15 seconds; exceeding it throws an IOException and so gives code -1.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int length = 0;
            int count;
            // Stops once 4096 bytes are read or the stream ends. read returns -1 at the end, and
            // the > 0 test also stops on a zero-byte read.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            // Decodes only the bytes actually read. A multi-byte character cut at the 4 KB limit
            // becomes a replacement character.
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }
}
