package com.ixlerel.dev2092.app87824;

/**
 * What a screen may ask of the audio cache. Keys are the tracks' uris.
 */
public interface AudioCacheInterface {

    /**
     * Told after a cache entry changed, with the entry's state after the change.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getCacheDirectory();

    String getItemTag(String key);

    void setItemPriority(String key, int priority);

    void setItemPriorityAndStatus(String key, int priority, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemComplete(String key, boolean complete);
}
