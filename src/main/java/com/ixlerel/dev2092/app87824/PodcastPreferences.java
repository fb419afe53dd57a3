package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.ixlerel.dev2092.app87824.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored mode; STREAM when none is stored or the stored name is not a mode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}
