package com.ixlerel.dev2092.app87824;

/**
 * Receives the tags read by AssetTrackInfoTask or UriTrackInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
