package com.mivorio.dev658544.app960989;

/**
 * Receives the tags read by an AssetMetadataTask or a StreamMetadataTask, on the main thread.
 */
public interface TrackInfoListener {

    /**
     * @param info the tags read, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
