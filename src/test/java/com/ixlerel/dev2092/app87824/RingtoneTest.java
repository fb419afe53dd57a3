/*
 * Sets the ringtone, notification and alarm defaults through a screen's row context menu and
 * checks the copied file, the inserted MediaStore row, the default sound URI and the broadcast.
 * setUp starts the media server, makes a fresh Host, installs MediaProvider under the "media"
 * authority, mounts external storage and records every RINGTONE_SET or ERROR broadcast. Each test
 * opens the screen through openScreen, which runs the app until rows appear, picks an entry by
 * group through tapMenu, then calls Host.run so the started SetRingtoneService is delivered. The
 * permission test drives the screen through the write-settings and storage steps before the
 * service runs.
 */
package com.ixlerel.dev2092.app87824;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's context menu entries (groups 1, 2, 3) on the Music screen, through the permission steps, start
 * SetRingtoneService, which copies the track to the public folder of its type, registers it in
 * MediaStore (a tiny provider stands in) and makes it the default of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** Stands in for MediaStore: records each inserted row. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test see the same list;
         * cleared in setUp and before each sound type.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * Query, update and delete do nothing here; only insert is checked.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    /**
     * Set by openScreen; tapMenu reads its list.
     */
    private Audioplayer_1578333298_37e5d5558c_6d56f18781 screen;

    @Before
    public void setUp() throws Exception {
        Host.startMediaServer();
        host = new Host();
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Mounted so the public external folders can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void openScreen() throws Exception {
        screen = Robolectric.buildActivity(Audioplayer_1578333298_37e5d5558c_6d56f18781.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // More than two rows, since the tests use rows 0 to 2.
        host.await(() -> list.getChildCount() > 2);
    }

    /** Long-presses the row and taps the context menu entry of that group. */
    private void tapMenu(int row, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // The context menu shows as an AlertDialog, and the latest one is the menu just opened.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Picks the first entry whose group id matches.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Each of the three sound types. */
    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Settings.System.canWrite(app)); // Robolectric's app ops allow WRITE_SETTINGS
        openScreen();
        // groups 1, 2, 3 on an asset row, the remote row (media server), the other asset row
        int[] rows = {0, 2, 1};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        // The file name each row's copy is expected to carry.
        String[] names = {"tone_a5.ogg", "tone_e4.ogg", "tone_c6.ogg"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            broadcasts.clear();
            MediaProvider.rows.clear();
            tapMenu(rows[i], i + 1);
            host.run();
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), names[i]);
            assertTrue(file + " copied", file.length() > 0);
            assertEquals(1, MediaProvider.rows.size());
            ContentValues row = MediaProvider.rows.get(0);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                // Only this type's flag is true; the other two must be stored as false, not left
                // out, since a missing key gives null.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            // The first insert after clearing gives row 1, and that URI becomes the default for
            // the type.
            assertEquals(Uri.parse("content://media/external/audio/media/1"),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // The first broadcast must be the success one.
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        }
    }

    /** Write-settings grant, then the storage permission, then the service: the parked request survives. */
    @Test
    public void permissionStepsLeadToTheService() throws Exception {
        // With the op errored, write-settings is refused, so the screen has to ask for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openScreen();
        // Group 3 on row 1, the alarm entry, as in the test above.
        tapMenu(1, 3);
        // WRITE_SETTINGS refused: the screen explains, then opens the system settings screen
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity shadow = shadowOf(screen);
        // The settings screen the positive button started for a result.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The flow must go on although the result is RESULT_CANCELED; the op was switched to
        // allowed just before.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // what Settings returns
        // then the storage permission, asked with the parked request
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The storage permission is the first one requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is delivered by hand with
        // the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        // The alarm copy of row 1 must exist.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "tone_c6.ogg").isFile());
    }

    /** The ringtone entry needs telephony; the other two do not. */
    @Test
    public void noRingtoneEntryWithoutTelephony() throws Exception {
        // With no phone type the screen must leave out the ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        openScreen();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(0).performLongClick();
        Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        assertFalse(groups.contains(1));
        assertTrue(groups.contains(2) && groups.contains(3));
    }

    /** A remote track the server answers with 404: ERROR, and nothing copied, registered or set. */
    @Test
    public void unreadableTrackBroadcastsError() throws Exception {
        // The media server does not serve this file, so fetching the remote track fails.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem("http://localhost:8765/files/missing.ogg", "Missing", "", AudioItem.Type.REMOTE))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Only queued here; host.run delivers it to the service.
        app.startService(intent);
        host.run();
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.ogg").exists());
        assertTrue(MediaProvider.rows.isEmpty());
        // The ringtone default stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
