/*
 * Reads tags off the main thread in the TrackInfoTask pattern. doInBackground opens the uri in a
 * MediaMetadataRetriever, copies its tags into a TrackInfo and always releases the retriever.
 * onPostExecute passes the result, or null, to the listener.
 */
package com.mivorio.dev658544.app960989;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by uri: an http(s) address or a local path. The listener
 * gets them on the main thread, or null when the file cannot be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read, and the task must be started with at least one.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is opened by the retriever itself; an address needs the variant that streams.
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // TrackInfo copies every tag in its constructor, before the finally block releases the
            // retriever, so the result keeps no link to it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release runs whether reading succeeded or not; its IOException is only logged,
                // so it never replaces the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
