/*
 * Keeps the audio cache index as a least-recently-used map from track URL to CacheItem, capped at
 * a fixed capacity. Each get or put through the accessors moves that key to the most-recent end.
 * Any insert past the capacity drops the eldest item and deletes its file if it was cached. Public
 * methods lock on the map itself. read and write store the items as a JSON array in an app-private
 * file, oldest first, so a read restores the same recency order.
 */
package com.dormeria.djladadipumpit;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: items by key (the track's URL), at most size of them. Past that the
 * least recently used item is dropped, and its cached file deleted and reported to the
 * deleteListener. Every status set is reported to the statusListener.
 */
public class AudioCacheMap {

    /**
     * success is the result of File.delete, so false means the file stayed on disk or was never
     * there.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * With capacity 0, removeEldestEntry drops any item the moment it is added, so EMPTY never
     * holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called inside the synchronized setStatus, so it runs while this map's lock is held.
     */
    public CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The third constructor argument, true, selects access order: iteration runs from least to
     * most recently used, and removeEldestEntry is asked after every put.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 2, the third distinct key makes size 3, so the least recently
            // used of the three is removed.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // An item not marked cached, or with no file name, is dropped without touching the
            // disk.
            if (item.cached && !item.filename.isEmpty()) {
                boolean success = new File(getDirectory(), item.filename).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), item.filename, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.capacity = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the cached files go in: the app's music folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dormeria.djladadipumpit/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A file name for the key that no other item uses: the URL's last segment, with its
     * extension, behind the hash of the whole URL.
     */
    public synchronized String generateFilename(String key) {
        String segment = key.replaceAll("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String filename = String.format("%08x-%s", key.hashCode(), segment);
        // While another key holds the name, this tries -2, -3 and so on before the extension, e.g.
        // "…-My_Song-2.mp3". The key's own entry never counts, so the same key gets the same name
        // again.
        for (int i = 2; isFilenameTaken(key, filename); i++) {
            // With no dot the whole segment is the stem and the extension is empty. A segment such
            // as ".mp3" gives an empty stem.
            int dot = segment.lastIndexOf('.');
            String stem = dot < 0 ? segment : segment.substring(0, dot);
            String extension = dot < 0 ? "" : segment.substring(dot);
            filename = String.format("%08x-%s-%d%s", key.hashCode(), stem, i, extension);
        }
        return filename;
    }

    private boolean isFilenameTaken(String key, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cached file's path, or "" while the key has no file name.
     */
    public synchronized String getPath(String key) {
        String filename = getFilename(key);
        return filename.isEmpty() ? "" : new File(getDirectory(), filename).getPath();
    }

    /**
     * containsKey does not count as an access, so the key's recency is left unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * items.get marks the key as recently used. An absent key returns CacheItem.empty() without
     * being added.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilename(String key) {
        return getItem(key).filename;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Like the other setters, this adds the key if it is absent, and that insert can evict the
     * least recently used item.
     */
    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The listener is told after the field is set, so it sees the new status if it reads the item
     * back.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Progress is set first, so a status listener that reads the item already sees the new
     * progress.
     */
    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes the other map's items, which replace this map's items under the same keys.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then inserted under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock. Afterwards
        // both maps share the same CacheItem objects. The putAll can evict items from this map and
        // delete their files.
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /**
     * Not synchronized itself: it is called from synchronized setters, or from read on a map no
     * other thread has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads the items written by {@link #write} from the app-private file.
     */
    public static AudioCacheMap read(Context context, String name) throws IOException {
        String text = Playlist.PlaylistFile.readText(context, name);
        // The delete listener starts null and the capacity is the default. A file with more
        // entries than the capacity loses its earliest, least recently used ones while being read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.filename = json.getString("filename");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown status name, and that is
                // reported as a bad cache file.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + name, e);
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, to the app-private file.
     */
    public void write(Context context, String name) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock, but the file is written after it is released, so
            // disk I/O does not block the other accessors.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("filename", item.filename)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Audio cache can't be written: " + name, e);
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // UTF-8 is set explicitly so the bytes do not depend on the platform's default
            // charset.
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
