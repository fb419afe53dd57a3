package com.ixlerel.dev2092.app87824;

/**
 * One entry of an AudioCacheMap, keyed by the track's uri. The map hands out copies, so the
 * fields can be read on any thread.
 */
public class CacheItem {

    /**
     * NONE is the state of a new or absent entry. The name() of a state is what the STATUS extra
     * of AudioCacheService's STATUS_CHANGE broadcast carries.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    String tag = "";

    /**
     * Absolute path of the cached file, or "" when none was chosen yet.
     */
    String filePath = "";

    CacheState status = CacheState.NONE;

    /**
     * True once the file at filePath holds the whole download.
     */
    boolean cached;

    int priority;

    /**
     * The saved playback position in milliseconds.
     */
    int playbackPosition;

    /**
     * @return a new item with no file, not cached, in state NONE
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.tag = tag;
        item.filePath = filePath;
        item.status = status;
        item.cached = cached;
        item.priority = priority;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
