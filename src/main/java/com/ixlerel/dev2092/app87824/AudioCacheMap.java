package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's records, keyed by the track's uri, in least-recently-used order. Every access
 * to the entries is synchronized: the service changes the map on the main thread while
 * AudioCacheSaver saves it and the screens' CacheSyncTasks use it on worker threads.
 *
 * Setters create a missing entry. Every setter tells statusListener afterwards, with the entry's
 * state, so any change marks the service's map as unsaved. Getters on an absent key return
 * CacheItem.empty()'s values.
 */
public class AudioCacheMap {

    /**
     * Never written: every setter, load and mergeFrom leave it empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    volatile AudioCacheInterface.CacheStatusListener statusListener;

    /**
     * Told when an evicted entry's file has been deleted, or could not be.
     */
    volatile FileDeleteListener evictionListener;

    private final int maxSize;

    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * @param maxSize the number of entries kept; beyond it the least recently used are evicted
     * @param evictionListener may be null
     */
    public AudioCacheMap(int maxSize, FileDeleteListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized String getTag(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tag : "";
    }

    /**
     * @return the absolute directory of the cached files: this app's folder on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev2092.app87824/files/audio_cache").getAbsolutePath();
    }

    /**
     * @return the absolute path of the file that a download of key is written to, in
     * getDirectory(), named after a hash of the key and the key's file extension
     */
    public String getTempPath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setComplete(String key, boolean complete) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.cached = complete;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.status = status;
        }
        notifyChanged(key, status);
    }

    public void setPriority(String key, int priority) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.priority = priority;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.priority = priority;
            item.status = status;
        }
        notifyChanged(key, status);
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.filePath = path != null ? path : "";
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * @param position the saved playback position in milliseconds
     */
    public void setPlaybackPosition(String key, int position) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            item.playbackPosition = position;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Copies every entry of other into this map; on a key both hold, other's entry wins. The
     * listeners of this map stay as they are.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            if (this == EMPTY_MAP) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
            evict(null);
        }
    }

    /**
     * Writes every entry to the app's private file fileName, through a temporary file, so a
     * failed or cancelled save leaves the previous file in place. Returns normally when the token
     * is cancelled.
     */
    public void save(Context context, String fileName, CancelToken token) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        String tempName = fileName + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (token.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.priority);
                out.writeInt(item.playbackPosition);
            }
        }
        finally {
            out.close();
        }
        File tempFile = context.getFileStreamPath(tempName);
        if (token.isCancelled()) {
            tempFile.delete();
        }
        else if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to replace " + fileName);
        }
    }

    /**
     * Replaces this map's entries with those of the app's private file fileName. Throws
     * FileNotFoundException when the file is absent. Returns normally, with the map unchanged,
     * when the token is cancelled.
     */
    public void load(Context context, String fileName, CancelToken token) throws IOException {
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>(16, 0.75f, true);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (token.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                try {
                    item.status = CacheItem.CacheState.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache file: " + fileName, e);
                }
                item.cached = in.readBoolean();
                item.priority = in.readInt();
                item.playbackPosition = in.readInt();
                loaded.put(key, item);
            }
        }
        finally {
            in.close();
        }
        synchronized (this) {
            if (this != EMPTY_MAP) {
                items = loaded;
            }
        }
    }

    /**
     * @return copies of all entries, least recently used first
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * @return the entry of key, created if missing; null for EMPTY_MAP or an empty key
     */
    private CacheItem edit(String key) {
        if (this == EMPTY_MAP || key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict(key);
        }
        return item;
    }

    /**
     * Removes entries while the map holds more than maxSize: the lowest priority first, then the
     * least recently used, never a queued or running download nor the entry keep. An evicted
     * entry's cached file is deleted off the main thread and evictionListener is told.
     */
    private void evict(String keep) {
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (entry.getKey().equals(keep)
                        || item.status == CacheItem.CacheState.QUEUED
                        || item.status == CacheItem.CacheState.DOWNLOADING) {
                    continue;
                }
                if (victim == null || item.priority < victim.getValue().priority) {
                    victim = entry;
                }
            }
            if (victim == null) {
                return;
            }
            final String key = victim.getKey();
            final CacheItem item = victim.getValue();
            items.remove(key);
            if (item.cached && item.filePath.length() > 0) {
                new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        FileDeleteListener listener = evictionListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, item.filePath, success);
                        }
                    }
                }).execute(item.filePath);
            }
        }
    }

    private void notifyChanged(String key, CacheItem.CacheState status) {
        AudioCacheInterface.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
