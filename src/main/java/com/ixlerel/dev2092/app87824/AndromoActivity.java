package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the subclass's content view and its toolbar as the action
 * bar, shows the up arrow when a parent screen exists, and calls the subclass hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean delayedAdLoadDone;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            delayedAdLoadDone = true;
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView(int) with the screen's layout; runs inside onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, once its views exist. -1 means no colour: the screen
     * keeps its background and takes its text colour from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!delayedAdLoadDone) {
            getWindow().getDecorView().post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called once, after the screen first shows.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by the subclass after it has added its items: tints their icons with the toolbar's
     * text colour. The base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getForegroundColor(ThemeUtils.resolveBackground(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the up arrow; every other item is left to the subclass (false).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentReachabilityChecker.findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return false;
    }

    public static class ParentReachabilityChecker {

        private Boolean reachable;

        public ParentReachabilityChecker() {
        }

        /**
         * True when one of the activity's parent class names is an Activity class of this app.
         * The answer is kept after the first call.
         */
        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
            }
            return reachable;
        }

        static Class<?> findParentClass(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        try {
                            Class<?> parent = Class.forName(name);
                            if (Activity.class.isAssignableFrom(parent)) {
                                return parent;
                            }
                        } catch (ClassNotFoundException e) {
                            // not part of this app; try the next name
                        }
                    }
                }
            }
            return null;
        }
    }
}
