package com.ixlerel.dev2092.app87824;

/**
 * The figures of a Shoutcast v1 status page (7.html). The fields follow the page's order:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream source is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no info" instance. Callers compare with it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the page names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
