package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers for ColumnGridLayoutManager.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for a large or extra large screen, or one at least 600 dp wide in its smallest width.
     */
    public static boolean isLargeScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
