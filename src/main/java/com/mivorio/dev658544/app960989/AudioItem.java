/*
 * Holds one playlist track, its uri, texts and Type, and decides how that track is reached: from
 * assets or over the network. isSameAs and areSame identify a track by uri and type alone,
 * ignoring titles and tags. writeToParcel and CREATOR carry every field across an intent or saved
 * state, and both rely on the same field order.
 */
package com.mivorio.dev658544.app960989;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The screens keep it in their instance state and pass it in intents,
 * hence Parcelable. Any field but type may be null.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types. A screen's AudioNNNNNN_track_types string-array holds one of these words
     * per track, in any letter case:
     * <ul>
     * <li>"asset": a file packed in the app's assets; its track file is a path relative to the
     * playlist folder, e.g. "a.mp3" in "Audio521251/playlist_1".</li>
     * <li>"remote": an audio file on a web server; its track file is an http(s) URL. It is
     * streamed when played and can be downloaded to the cache.</li>
     * <li>"stream": a live stream, such as an internet radio station; its track file is an
     * http(s) URL. It is streamed and never downloaded.</li>
     * </ul>
     * A "remote" or "stream" track whose file ends in ".m3u" or ".m3u8" is a playlist of such
     * tracks: it makes the playlist expandable, and expanding replaces it with one track of the
     * same type per entry.
     */
    public enum Type {
        ASSET,
        REMOTE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Throws IllegalArgumentException for a word that is not a track type.
         */
        public static Type fromString(String text) {
            // Surrounding spaces are dropped, and the upper-casing uses Locale.ROOT so the result
            // does not depend on the device language; e.g. " Remote " becomes REMOTE. A null text
            // throws NullPointerException.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Every call to empty() returns this one instance, with empty uri, title and description and
     * type ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared placeholder that is the same as no real track; its texts are empty.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri is a path in the app's assets, relative to the playlist folder.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The track lives on a web server, so it can be fetched from there.
     */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /**
     * The uri is a web address, worth showing with the track, e.g. in the shared text.
     */
    public boolean isWebLink() {
        return uri != null && uri.contains("://");
    }

    /**
     * The same track: equal uri and type. Null is no track.
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description, album, artist and year are not compared, so a track whose tags
        // changed is still the same track.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * isSameAs for two items either of which may be null; two nulls are not the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The null check on a comes first because isSameAs needs an instance to call on; b is then
        // checked inside isSameAs, so areSame(x, null) and areSame(null, x) are both false.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly; adding a field
        // means adding it in the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes by name, so reordering the enum constants does not change how parcels are
        // read.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null here and set last, because in the parcel it comes after
            // album, artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf takes the exact name written by writeToParcel, not the case-free form that
            // fromString accepts.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
