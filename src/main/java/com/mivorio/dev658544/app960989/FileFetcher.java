/*
 * Streams an HTTP body to disk in one blocking call. It requires a 200 status and an allowed MIME
 * type, copies the body through an 8 KB buffer into the .part file while telling the listener of
 * progress at chunk intervals, and then renames the finished file into place. A cancel or an I/O
 * failure deletes the .part file, and the connection is disconnected on every path.
 */
package com.mivorio.dev658544.app960989;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download of a URL to a file, for FileDownloader. The body is written to the target
 * path plus ".part" and renamed to the target only when complete.
 */
public final class FileFetcher {

    /**
     * Told the total size first, then the bytes so far after every chunk and once at the end. A
     * true result from onProgress cancels the download.
     */
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as Accept, and fails with an IOException on an HTTP error status or a
     * Content-Type listed in unacceptableMimeTypes. A cancelled download returns normally, leaving
     * no file.
     */
    public static void fetch(String fromUri, File to, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request. Any status other than 200 fails, even another 2xx
            // status.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the
                // collection must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the server sends no length, and the listener
            // receives that -1 as is.
            listener.setTotalBytes(connection.getContentLength());
            File partial = new File(to.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                // A chunk size of zero or less makes the loop report after every read.
                int chunkSize = listener.getChunkSize();
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Example: with a chunk size of 100000 and full 8192-byte reads, the first report
                // comes at 106496 bytes (13 reads) and the next at or after 206496.
                long nextReport = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport = bytes + chunkSize;
                        if (listener.onProgress(bytes)) {
                            // A cancel mid-stream leaves complete false, so the inner finally
                            // deletes the .part file and the outer finally disconnects.
                            return;
                        }
                    }
                }
                // The final report always runs, even when the byte count never reached a
                // threshold. A cancel at this point still discards the finished body.
                complete = !listener.onProgress(bytes);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    partial.delete();
                }
            }
            if (!complete) {
                return;
            }
            // renameTo returns false on failure, for example across file systems. The .part file
            // is removed before the error is thrown.
            if (!partial.renameTo(to)) {
                partial.delete();
                throw new IOException("Unable to rename " + partial + " to " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
