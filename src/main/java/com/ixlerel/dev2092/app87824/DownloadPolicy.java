package com.ixlerel.dev2092.app87824;

import android.os.Environment;

/**
 * Whether the audio cache may download and whether cached files can be read. The cache lives on
 * external storage (see AudioCacheMap.getDirectory()).
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * @return true while external storage is writable
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true while external storage is readable
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
