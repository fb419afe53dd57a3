/*
 * Runs every launcher activity of the app's own package through a Robolectric setup and waits for
 * its list to fill. It then lays each window out at a fixed 480 by 800 pixels, prints the toolbar
 * title and the visible row titles, and writes one PNG of the drawn decor view per activity. The
 * media server is started before the Host is made. Layout has to come before the rows are read,
 * because RecyclerView creates its child views only during layout.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host (README: "Start"): opens each LAUNCHER screen of the manifest, prints
 * its title and rows, and saves a screenshot to target/screens/. Run with -Dtest=AppLauncher while
 * the media server is up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Host.startMediaServer();
        Host host = new Host();
        // Limiting the query to the app's own package keeps activities of other packages out of
        // the loop.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo info : launchers) {
            // The manifest entry gives only a class name, so the class is loaded by reflection;
            // asSubclass throws ClassCastException if the entry is not an Activity.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(cls).setup().get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // expanding a podcast feed runs on the manager's worker thread
            try {
                // A wait that gives up is not fatal: the screen is still printed and saved, only
                // without rows.
                host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            } catch (AssertionError e) {
                System.out.println("(no rows yet)");
            }
            View decor = activity.getWindow().getDecorView();
            // Measuring and laying out at exactly 480x800 matches the bitmap drawn below, so
            // getChildCount counts only the rows that fit in that height.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            System.out.println("== " + cls.getSimpleName() + ": "
                    + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Each file is named by the activity's simple class name, so a later run overwrites
            // the earlier one.
            try (OutputStream out = new FileOutputStream(new File(dir, cls.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
