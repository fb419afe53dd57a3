package com.ixlerel.dev2092.app87824;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application label, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of resId; a resId of 0 or less falls back to the application label.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
