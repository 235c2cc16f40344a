/*
 * Keeps an access-ordered map from track URI to CacheItem, bounded by a capacity fixed at
 * construction, and stores it in a private file in a versioned binary format. Setters create the
 * item for an unknown key and notify statusListener only when a value actually changes. Any put
 * that takes the map over capacity evicts the least recently used item and deletes its file in the
 * cache folder. load and save must keep the same field order.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of the tracks AudioCacheService tracks, by track URI. Its methods are
 * synchronized, since the screens' tasks and the cache file services use it from worker threads.
 * Above its capacity the least recently used item is dropped and its file deleted. Every change to
 * an item is passed to statusListener with the item's state.
 */
public class AudioCacheMap {

    /**
     * Told the absolute path of each evicted item's file and whether File.delete succeeded. It is
     * not called when the item has no file name or the file does not exist.
     */
    public interface CacheDeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every item is dropped as soon as it is put, so this map stays empty and
     * getItem always gives CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    // First int of a saved map; the items follow as key, fileName, cached, state name, progress
    private static final int FILE_VERSION = 1;

    /**
     * Null until assigned, and changed skips it while null. Otherwise it is called from inside the
     * synchronized setters, with this map's lock held.
     */
    AudioCacheInterface.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with capacity 2 and items A then B, reading A
                // and then adding C evicts B, the least recently used.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the file of a dropped item, if it has one, and reports the outcome.
     */
    private void deleteFile(String key, CacheItem item) {
        if (item.fileName != null && item.fileName.length() > 0) {
            File file = new File(getCacheFolder(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Copies every item of other into this map; other's item wins where both hold a key.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copied under other's lock, which is released before this map's lock is taken, so the two
        // locks are never held together. The CacheItem objects themselves are shared, not copied.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // These puts do not notify statusListener, and they may evict this map's least
                // recently used items, deleting their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        // containsKey does not count as an access, unlike get, so it leaves the eviction order as
        // is.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // Like getItem, this get marks the key as recently used.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * An untracked key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    // The setters below add an item for an untracked key.

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = obtain(key);
        // Null-aware comparison: setting null on an item whose name is already null changes
        // nothing and sends no notification.
        if (fileName == null ? item.fileName != null : !fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding a new key can evict another item and delete its file before this one is
            // returned.
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            // Only the key and the state are passed, even when it was progress, cached or fileName
            // that changed.
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * A file name for the download of key, unique per key: the hash of the URI, then the name the
     * URI gives, e.g. "1a2b3c4d_song.mp3".
     */
    public String createFileName(String key) {
        // Integer.toHexString gives up to 8 lowercase hex digits, and a negative hash is written
        // as its two's complement.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The full path in the cache folder of a tracked key's file, or of a bare file name. A key
     * without a file, or an untracked key or path (one holding '/'), gives "".
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        // For example, a tracked key whose fileName is "abc_song.mp3" gives that name inside the
        // audio cache folder. An untracked URI key fails the '/' test and gives "".
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getCacheFolder(), name).getAbsolutePath();
    }

    /**
     * Where the file of key is written until it is complete (see FileFetcher).
     */
    public String getPartialPath(String key) {
        String path = getFilePath(key);
        // An empty path stays empty, so callers never get ".part" alone.
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getCacheFolder() {
        // Only builds the path under the app's cache directory; the folder is not created here.
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Reads a map that save wrote to the app's private file fileName. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Any other version fails the whole load rather than reading fields in the wrong
            // order.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file format: " + fileName);
            }
            // Items are read least recently used first, so putting them in order rebuilds the
            // saved access order. Beyond the default capacity the earliest ones are evicted and
            // their files deleted, with no delete listener to report it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // A file name saved from null comes back as "", which getFilePath and deleteFile
                // treat the same as null.
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            // Closed on every path, including a version mismatch or a short file that makes a read
            // throw EOFException.
            in.close();
        }
    }

    /**
     * Writes this map to the app's private file fileName, least recently used item first.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            // Iterating the entry set does not change the access order, so the file keeps the
            // least recently used item first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
