/*
 * Parses and holds a stream server's status line. parse returns a new immutable instance or null,
 * and empty() returns the single shared placeholder that Downloader hands on after a failure.
 */
package com.mivorio.dev658544.app960989;

import android.text.Html;

/**
 * The status of a live stream's server, as read from its status page: one line of seven
 * comma-separated values (current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title). A nonzero status means the stream is up. The song title comes
 * last and may itself hold commas.
 */
public final class DownloadResult {
    /**
     * Holds zeros and an empty title, so code that reads it sees status 0 (not up), and
     * getSongTitle() returns "" rather than null.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared result that stands for "no data"; callers compare with it by identity.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * @return the station's current song, "" when there is none; never null
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the text of a status page, markup stripped.
     *
     * @return the status, or null when the text is not seven values with six numbers first
     */
    static DownloadResult parse(String page) {
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Song, Part 2" gives
        // values[6] = "Song, Part 2". Text with fewer than six commas gives fewer than seven
        // values.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // Each numeric field is trimmed first because Integer.parseInt rejects spaces. Any
            // non-integer among the first six throws NumberFormatException, which turns into null.
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
