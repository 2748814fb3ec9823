/*
 * Stores CacheItems in an access-ordered LinkedHashMap, so each get or put moves that key to the
 * end and the first entry is the least recently used. Growing past capacity evicts the first entry
 * and deletes its file. The synchronized accessors share this object's monitor: looking up an
 * unknown key returns an empty item without storing it, while setters create the item. write and
 * read keep the items as a JSON array in iteration order, so saving and then reading keeps the
 * order of use.
 */
package com.garnerex.estudio;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the track's URL), at most capacity of them: one more
 * drops the least recently used item and deletes its cached file. It is saved as JSON in the
 * app's private files.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * With capacity 0 it keeps no item: any insert makes the size 1, which is more than 0, so the
     * new entry is dropped right after it is put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheDeleteListener deleteListener;
    volatile StatusListener statusListener;
    /**
     * Guarded by this object's monitor, except inside read, which fills a map that is not yet
     * shared.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put count as use, containsKey does
        // not, and iteration runs from least to most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: capacity 2 holding A then B; putting C gives size 3, which is more than
                // 2, so A, the eldest, is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only a cached item with a non-empty path has its file deleted and reported; the
                // entry leaves the map either way once true is returned.
                if (item.cached && item.filePath.length() > 0) {
                    boolean success = new File(item.filePath).delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.filePath, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Unlike getItem, this inserts a fresh CacheItem for a missing key, and that insert can evict
     * the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        // A miss returns the empty item without inserting, so lookups never grow the map or evict;
        // a hit still moves the key to most recent.
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    /** READY for an unknown key. */
    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Tells the status listener when the status changes. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        // The listener is called only on a real change, and it runs on the caller's thread while
        // this lock is held.
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /** Sets whether the item's file is cached. */
    public synchronized void setBoolean(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setInt(String key, int number) {
        item(key).number = number;
    }

    public synchronized void setIntAndStatus(String key, int number, CacheItem.Status status) {
        // Both steps run under one lock because synchronized is reentrant, so a status listener
        // already sees the new number.
        setInt(key, number);
        setStatus(key, status);
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    /** The cached file when there is one, else the key itself. */
    public synchronized String getItemPath(String key) {
        CacheItem item = getItem(key);
        // Example: an item whose cached flag is false returns the key URL itself; once it is
        // cached, it returns the local file path.
        return item.cached ? item.filePath : key;
    }

    /** The folder of the cached files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garnerex.estudio/files/audio").getAbsolutePath();
    }

    /** A path in the cache folder of its own for the key, with the URL's extension. */
    public String createPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        try {
            StringBuilder name = new StringBuilder();
            // SHA-1 of the UTF-8 key gives 20 bytes, written as 40 lowercase hex digits, so a key
            // always maps to the same name; a URL ending in .mp3 gets .mp3 appended.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            if (extension != null && extension.length() > 0) {
                name.append('.').append(extension);
            }
            return new File(getDirectory(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copies the other map under its lock and releases that lock before taking this one, so
        // two maps merging into each other cannot deadlock.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Keys already present keep their own item. Added items are copies, so the two
                    // maps share no CacheItem, and each put may evict this map's eldest entry.
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.status = from.status;
        item.filePath = from.filePath;
        item.cached = from.cached;
        item.number = from.number;
        return item;
    }

    /** Reads a saved map; FileNotFoundException when the file is absent. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file surfaces as FileNotFoundException from openFileInput, which
        // AudioCacheLoader reports as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // No delete listener is attached. If the file holds more entries than the default size,
        // the earliest are evicted and their cached files deleted, with no notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.filePath = json.getString("filePath");
                item.cached = json.getBoolean("cached");
                item.number = json.getInt("number");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException; that and JSON
            // errors both reach the caller as IOException.
            throw new IOException(e);
        }
        return map;
    }

    /** Saves the items, least recently used first. */
    synchronized void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("filePath", item.filePath).put("cached", item.cached).put("number", item.number));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
