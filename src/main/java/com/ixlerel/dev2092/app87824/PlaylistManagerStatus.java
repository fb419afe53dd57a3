package com.ixlerel.dev2092.app87824;

/**
 * Status of a PlaylistManager. The names are stored in shared preferences and sent in broadcasts,
 * and read back with valueOf, so they must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
