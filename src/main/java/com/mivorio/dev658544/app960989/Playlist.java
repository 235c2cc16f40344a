/*
 * Holds a screen's tracks and a playback cursor that previous and advance move according to the
 * repeat mode and the shuffle order. currentIndex is always a track position in items (or -1 when
 * the list is empty), while order maps playback steps to positions when playbackOrder is SHUFFLE.
 * Two nested helpers make Playlists: PlaylistExpander builds one from resource string-arrays,
 * fetching M3U files, and PlaylistLoader saves and restores one as JSON, including order and
 * currentIndex. Both helpers have a volatile state that another thread may set to CANCELLED, after
 * which it never changes.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks, with a current track and the order and repeat mode that playback
 * follows. Shuffling keeps every track at its position (positions are adapter rows and the
 * service's TRACK_INDEX) and only changes the order in which next and previous visit them.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the list moves on: MANUAL is the user's next, TRACK_COMPLETED the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Shared by all playlists and created lazily by ensureInitialized, which shuffle calls first.
     * synchronized keeps two threads from each creating one.
     */
    private static Random random;

    /** The owning screen's class name. */
    public String id;
    public String title;
    /** The asset folder that asset tracks are relative to, e.g. "Audio521251/playlist_1". */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is used as is, not copied.
     */
    private final List<AudioItem> items;
    /** Track positions in shuffled order; the identity until shuffle is called. */
    private final int[] order;
    /**
     * Stays in range because setCurrentIndex ignores bad values. It is -1 only when the list is
     * empty.
     */
    private int currentIndex;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // An empty list has no current track; any other list starts at its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Seeds the random numbers that shuffle uses, once.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track of the two parallel string-arrays must be expanded at run time: a remote
     * or stream track whose file is an M3U playlist (see AudioItem.Type).
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array, so a type or file without a partner is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Every type other than ASSET counts, so both remote and stream M3U files make the
            // list expandable.
            if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        // Locale.ROOT makes the test independent of the device language. For example, "LIST.M3U8"
        // matches.
        String name = file.toLowerCase(Locale.ROOT);
        return name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when the list is empty.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The position of the first track that isSameAs item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The position of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        // Unlike getItem, an index out of range throws from List.get.
        return items.get(index).uri;
    }

    /**
     * The same playlist: the same owner id. Null is no playlist.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, not even a playlist compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same content: the same playlist with the same folder and the same tracks at the same
     * positions.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // The cheap checks come first: owner, then size, then folder, where null equals only null.
        if (!isSameAs(playlist) || size() != playlist.size()
                || (folder == null ? playlist.folder != null : !folder.equals(playlist.folder))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Positions must match pairwise; the same tracks in another order do not match.
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same content, visited in the same order, so shuffling one does not need shuffling the
     * other.
     */
    public boolean hasSameTracks(Playlist other) {
        // Compares the order arrays even when playbackOrder is SEQUENTIAL.
        return this == other || (matches(other) && Arrays.equals(order, other.order));
    }

    /**
     * Makes a new random order that starts at the current track, so next visits every other track
     * once before the list ends.
     */
    public void shuffle() {
        ensureInitialized();
        // Each step swaps slot i with a random slot from 0 to i, so every permutation is equally
        // likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Then the current track moves to the front. If order is [2,0,1] and currentIndex is 1,
        // position is 2, which gives [1,0,2]. With position 0 or -1 nothing moves.
        int position = orderPosition(currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the previous track in playback order. Before the first, ALL_TRACKS wraps to the
     * last; other modes stay at the first.
     */
    public void previous() {
        // An empty list has no track to move to, so currentIndex stays -1.
        if (items.isEmpty()) {
            return;
        }
        // Steps back through order in SHUFFLE mode, and directly through positions in SEQUENTIAL
        // mode.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // Example with 5 tracks at step 0: ALL_TRACKS goes to step 4, and the other modes stay
            // at step 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Moves to the next track in playback order. A completed track under ONE_TRACK stays current.
     * After the last, ALL_TRACKS wraps to the first; other modes stay and return false, which ends
     * playback.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats; a MANUAL next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The current track is left unchanged when playback ends here.
                return false;
            }
            // Wraps around. For example, with order [1,0,2] under SHUFFLE and current track 2
            // (step 2), step 3 wraps to step 0, which is track 1.
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Turns a track position into its step in playback order. It is the identity in SEQUENTIAL
     * mode.
     */
    private int positionOf(int index) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? orderPosition(index) : index;
    }

    /**
     * Searches order linearly and returns -1 when the position is absent.
     */
    private int orderPosition(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The reverse of positionOf: it gives the track position at a playback step.
     */
    private int trackAt(int position) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage. The managers
     * cancel it from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a cancel set from another thread is seen by the thread that is loading
         * or saving.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch; set by load and save. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, and only save reads it.
         */
        private Playlist playlist;
        /**
         * Set by load and read by build; build relies on load having run first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none, and an IOException,
         * leaving the loader FAILED, when the file is no playlist: not JSON, or without a
         * playlist's fields.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            InputStream in = context.openFileInput(fileName);
            // The whole file is read into memory before parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // File.lastModified returns 0 when the time cannot be read.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Not a playlist: " + fileName, e);
            }
            // build sets FAILED itself when a field is missing or has the wrong type, so only the
            // exception is added here.
            if (build(context) == null) {
                throw new IOException("Not a playlist: " + fileName);
            }
            setState(State.FINISHED);
        }

        /**
         * The playlist that load read; it is built fresh on every call.
         */
        public Playlist build(Context context) {
            try {
                // Any missing required key makes a get call throw JSONException, so the build
                // fails as a whole rather than giving a partial list.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    items.add(item);
                }
                // A null id, title or folder survives the round trip: JSONObject.put with a null
                // value drops the key in save, and text reads a missing or null key as null.
                Playlist result = new Playlist(text(json, "id"), text(json, "title"), text(json, "folder"), items);
                // The modes are restored by enum name, as save writes them.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                JSONArray order = json.getJSONArray("order");
                // Copies at most one entry per track. A shorter saved order leaves the rest of the
                // identity in place.
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                // Goes through setCurrentIndex, so a saved index out of range leaves the list at
                // its first track (or -1 when empty).
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException e) {
                setState(State.FAILED);
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor and stamps timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // Writes every AudioItem field that build reads back, with the type written by its
                // enum name.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                JSONArray order = new JSONArray();
                // The shuffle order is saved even under SEQUENTIAL, so switching back to SHUFFLE
                // after a load keeps it.
                for (int position : playlist.order) {
                    order.put(position);
                }
                text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("loadMode", playlist.loadMode.name()).put("order", order)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Taken from the file system after the write, so it matches what a later load reports.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            setState(State.FINISHED);
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // Treats a missing key like a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel string-arrays: track files, titles,
     * descriptions and types. The screens build small lists with withResources on the spot; the
     * managers expand the others on a worker thread with expand, which fetches M3U playlists and
     * can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * volatile because cancel is called from another thread while expand runs, and the loops
         * check it between tracks and between lines.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * Grows across expand calls. build copies it, so a later expand does not change a playlist
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Runs on the calling thread, and a non-asset M3U entry fetches over the network here
            // too.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry of the arrays, after the tracks already added. An M3U playlist
         * (see AudioItem.Type) is fetched and adds one track per entry instead, titled by its
         * #EXTINF line or else by the playlist's title. A failed fetch leaves the expander
         * failed, and a cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.State.RUNNING);
            try {
                // The other three arrays must be at least as long as files. The cancel check runs
                // before each entry, and tracks added before a cancel stay in items.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(trackTypes[i]);
                    if (type != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
                        addEntries(files[i], titles[i], descriptions[i], type);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // After a cancel, setState keeps CANCELLED, so the state never becomes FINISHED.
                setState(PlaylistLoader.State.FINISHED);
            } catch (IOException e) {
                setState(PlaylistLoader.State.FAILED);
            }
            return this;
        }

        private void addEntries(String url, String title, String description, AudioItem.Type type)
                throws IOException {
            // Opens the playlist's own URL with a 15-second connect limit and a 15-second read
            // limit.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String entryTitle = title;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // For example, "#EXTINF:-1,Morning Show" sets the next entry's title to
                    // "Morning Show". An #EXTINF line without a comma is skipped like any other
                    // comment line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() != 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, entryTitle, description, type));
                        // The title resets after each entry, so an #EXTINF line applies only to
                        // the entry right after it.
                        entryTitle = title;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A cancelled or failed expansion gives no playlist, however many tracks were added.
            if (hasFailed() || isCancelled()) {
                return null;
            }
            // Copies items, so the built playlist does not share the expander's list.
            Playlist playlist = new Playlist(id, title, folder, new ArrayList<AudioItem>(items));
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void setState(PlaylistLoader.State newState) {
            if (state != PlaylistLoader.State.CANCELLED) {
                state = newState;
            }
        }

        public void cancel() {
            // Sets CANCELLED directly, bypassing setState; from then on no other state sticks.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private boolean hasFailed() {
            return state == PlaylistLoader.State.FAILED;
        }
    }
}
