/*
 * Robolectric tests for four parts of the app: Glide's decoding of images in the track info
 * dialog, the screen's list view, the column grid layout manager, and the audio intent receiver.
 * The image test links two activity launches through the saved playlist file: the first launch
 * writes it, the test adds an image path to it, and the second launch reads it back. The test then
 * opens a list row's context menu and checks the bitmap shown in the dialog. Where work finishes
 * later, the test hands host.await the condition it needs before going on.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Glide setup, the two list widgets and the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Shared by all tests for the cache dir, private files, package manager and shadow lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** GlideConfiguration from the manifest applies when the info dialog loads the image. */
    @Test
    public void glideDecodesTheInfoDialogImageAsArgb8888() throws Exception {
        // An opaque PNG: Glide's own default (PREFER_RGB_565) would decode it as RGB_565.
        File png = new File(app.getCacheDir(), "cover.png");
        // TYPE_INT_RGB has no alpha channel, so the written PNG has no transparency.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Host.startMediaServer();
        Host host = new Host();
        // The first open expands and saves the playlist; the saved file gets an image.
        Class<Audioplayer_1578333298_37e5d5558c_6d56f18781> cls = Audioplayer_1578333298_37e5d5558c_6d56f18781.class;
        Robolectric.buildActivity(cls).setup();
        // getFileStreamPath resolves the name inside the app's private files folder, where the
        // first launch saved the playlist.
        File saved = app.getFileStreamPath("Audioplayer_1578333298_37e5d5558c_6d56f18781_playlist.json");
        host.await(saved::isFile);
        // Parses the whole saved playlist so that only the "image" key is added and the other
        // fields keep their values.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // FileOutputStream truncates the file, so the rewritten JSON replaces the old content
        // rather than being appended to it.
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.put("image", png.getAbsolutePath()).toString().getBytes(StandardCharsets.UTF_8));
        }
        // A fresh activity instance is needed because only a new launch reads the edited playlist
        // file.
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.await(() -> list.getChildCount() > 0);
        // A long click on the first row opens its menu as an AlertDialog whose adapter items are
        // MenuItems.
        list.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry in group 6 is clicked. If the menu has no such entry, the await below
            // never sees the image.
            if (((MenuItem) entries.getItem(i)).getGroupId() == 6) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.await(() -> {
            ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.track_image);
            return image != null && image.getDrawable() instanceof GlideBitmapDrawable;
        });
        ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.track_image);
        // ARGB_8888 here, for an opaque image, shows that the app's Glide configuration was used
        // instead of Glide's default format.
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image.getDrawable()).getBitmap().getConfig());
    }

    /** The screen's list drops its adapter when the screen goes away. */
    @Test
    public void screenListIsADetachingRecyclerView() throws Exception {
        new Host();
        // setup() runs create, start and resume, so the list already has its adapter before the
        // assertions.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // The steps follow the real lifecycle order, and the adapter is checked only after
        // destroy.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /** On a large screen the count follows the width; re-attaching keeps it (no drift). */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridFitsColumnsToTheScreenWithoutDrift() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // a 1200 px screen with 2 columns targets 600 px columns: 3 of them in an 1800 px view
        root.addView(list, new FrameLayout.LayoutParams(1800, 100));
        // Idling the main looper runs the pending layout pass in which the manager works out its
        // span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
        // Detaching and re-attaching at the same 1800 px width must give 3 again. A count computed
        // from the previous result instead of the width would drift.
        root.removeView(list);
        root.addView(list, new FrameLayout.LayoutParams(1800, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void audioIntentReceiverIsDeclaredAndIgnoresIntents() throws Exception {
        ComponentName name = new ComponentName(app, AudioIntentReceiver.class);
        // getReceiverInfo throws instead of returning a value when the manifest does not declare
        // the receiver.
        assertNotNull(app.getPackageManager().getReceiverInfo(name, 0));
        new AudioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON));
        // After a media button intent, nothing was started or broadcast: no service, no activity
        // and no broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
