/*
 * Stand-in for the ad service, whose SDK is not available: it loads no ad. loadContentAd only
 * hides the empty ad container, and refresh does nothing.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
