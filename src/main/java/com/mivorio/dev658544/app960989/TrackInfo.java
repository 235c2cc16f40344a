/*
 * An immutable snapshot of six tags, taken once in the constructor from a retriever that the
 * caller opened and later releases. The constructor is package-private, so only this package
 * creates one.
 */
package com.mivorio.dev658544.app960989;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Any of them is null when the file does not hold it.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String trackNumber;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for an absent key, and no field is defaulted, so every
        // field may be null; all reads must finish before the retriever is released.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
    }
}
