/*
 * Holds the playback modes; the only one defined is STREAM.
 */
package com.ixlerel.dev2092.app87824;

public enum PlaybackMode {
    STREAM
}
