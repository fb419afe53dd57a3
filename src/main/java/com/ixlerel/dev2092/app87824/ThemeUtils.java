package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute of the context's theme names; 0 when it is unset.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource a theme attribute of the context's theme refers to; 0 when it is unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The background colour (colorPrimary) of the context's theme with the given theme laid over
     * it, as a toolbar using that theme shows it.
     */
    public static int resolveBackground(Context context, int themeResId) {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Dark text on a light background, white on a dark one.
     */
    public static int getForegroundColor(int background) {
        return ColorUtils.calculateLuminance(background | 0xff000000) > 0.5 ? 0xde000000 : Color.WHITE;
    }

    /**
     * The active colour dimmed halfway towards the background, for indicators that are off.
     */
    public static int getInactiveColor(int background, int active) {
        return ColorUtils.blendARGB(active, background | 0xff000000, 0.5f);
    }
}
