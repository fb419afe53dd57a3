/*
 * Drives each player screen through Robolectric and checks the views and the AudioService state
 * after every step. Screens are opened by class name in controller, list waits until the playlist
 * adapter has rows, and tap, menu and contextMenu each call host.run() before any assertion reads
 * the service or the views. The service is fetched from the Host once in setUp and shared by every
 * screen a test opens, so a later screen starts from whatever playback state the previous one
 * left. The media player shadow reports a 5000 ms length for every source, and the time labels and
 * finishTrack depend on that figure.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The five player screens run against the real AudioService through the test
 * host, and the service rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Simple class names of the two screens that the shuffle, share, failing-track and download
     * tests use; the same strings prefix the screens' resource names and the saved playlist file
     * name.
     */
    private static final String PODCAST = "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e";
    private static final String MUSIC = "Audioplayer_1578333298_37e5d5558c_6d56f18781";
    /**
     * Each entry is both a class name in this test's package and the prefix of that screen's
     * string and array resources. The order must match the row counts in
     * everyScreenOpensWithTitleControlsAndRows.
     */
    private static final String[] SCREENS = {"AudioplayerActivity", PODCAST,
            "Audioplayer_1578333029_4362381043_1f68a4842e", MUSIC, "Audioplayer_1578333568_f1366ccf07_a462fce6a0"};

    private Host host;
    /**
     * One AudioService instance per test; the screens' actions show up in its getState and
     * getCurrentItem, which the assertions read directly.
     */
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        Host.startMediaServer();
        host = new Host();
        service = host.service(AudioService.class);
        // every track "plays" for five seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void everyScreenOpensWithTitleControlsAndRows() throws Exception {
        // Expected adapter counts, in SCREENS order. list waits for exactly this count, and the
        // loop below then confirms that no row is left of type PODCAST.
        int[] rows = {4, 6, 6, 7, 6}; // a podcast entry becomes the feed's three tracks
        for (int s = 0; s < SCREENS.length; s++) {
            Activity activity = open(SCREENS[s]);
            RecyclerView list = list(activity, rows[s]);
            // getIdentifier returns 0 for a missing name, so a screen without this string fails at
            // getString instead of passing.
            int titleId = res("string", SCREENS[s] + "_activity_title");
            assertEquals(activity.getString(titleId), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                    R.id.indicator_repeat}) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }
            // Before any row is tapped, the title line shows the no_track string.
            assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
            String[] titles = activity.getResources().getStringArray(res("array", SCREENS[s] + "_track_titles"));
            // The first row's title must equal the first entry of the screen's own track_titles
            // array.
            assertEquals(titles[0], text(row(list, 0), R.id.row_title));
            for (int i = 0; i < rows[s]; i++) {
                assertNotEquals(AudioItem.Type.PODCAST, item(list, i).type);
            }
        }
    }

    @Test
    public void rowsButtonsSeekBarAndStopDriveTheServiceAndTheScreenFollows() throws Exception {
        // The service is shared across the loop, so each screen inherits the previous screen's
        // stopped or streaming state; tapping row 0 must take it over regardless.
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            RecyclerView list = list(activity, -1);
            // asset
            tap(row(list, 0));
            assertPlaying(activity, item(list, 0));
            assertTrue(service.getCurrentItem().isAsset());
            // The 5000 ms length from setUp, shown as minutes:seconds.
            assertEquals("0:05", text(activity, R.id.time_total));
            // pause: play button back, time blinks
            tap(activity.findViewById(R.id.pause));
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            // Right after the pause, the current time is hidden; 500 ms of main-looper time later
            // it must be visible again.
            assertEquals(View.INVISIBLE, time.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
            // resume
            tap(activity.findViewById(R.id.play));
            assertPlaying(activity, item(list, 0));
            // next, previous
            tap(activity.findViewById(R.id.next));
            assertPlaying(activity, item(list, 1));
            tap(activity.findViewById(R.id.prev));
            assertPlaying(activity, item(list, 0));
            // seek bar drag
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would (fromUser true) with 3000 on a 5000 ms
            // track. The accepted range of 3000 to 3499 allows playback to move on during
            // host.run, and the label then reads 0:03.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
            host.run();
            assertTrue(service.getCurrentPosition() >= 3000 && service.getCurrentPosition() < 3500);
            assertEquals("0:03", text(activity, R.id.time_current));
            // menu Stop
            menu(activity, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // Stop resets the current time label to 0:00, not just the state.
            assertEquals("0:00", text(activity, R.id.time_current));
            // a remote track and a live stream come from the network
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (item(list, i).isRemote()) {
                    tap(row(list, i));
                    assertPlaying(activity, item(list, i));
                    assertTrue(service.isStreaming());
                }
            }
        }
    }

    @Test
    public void shuffleAndRepeatChangeShowPersistAndTheServiceFollows() throws Exception {
        // The preferences file in which the screens keep REPEAT_MODE and PLAYLIST_MODE. It is
        // cleared before each screen, so modes stored by the previous screen cannot show up.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ixlerel.dev2092.app87824.AudioActivity", 0);
        for (String screen : new String[]{PODCAST, MUSIC}) {
            prefs.edit().clear().commit();
            ActivityController<? extends Activity> controller = controller(screen);
            Activity activity = controller.get();
            RecyclerView list = list(activity, -1);
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            // Taken before any mode changes, the shuffle indicator's filter stands for the
            // inactive look of both indicators.
            ColorFilter inactive = shuffle.getColorFilter();
            tap(row(list, 0));
            // repeat button: OFF -> ONE_TRACK; a track that ends plays again
            tap(repeat);
            // One tap moves repeat from OFF to ONE_TRACK, which also swaps the drawable to the
            // repeat-one icon.
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertNotEquals(inactive, repeat.getColorFilter());
            // Six seconds outruns the five-second track, so under ONE_TRACK the service must be
            // playing row 0 again rather than row 1 or stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            host.run();
            assertPlaying(activity, item(list, 0));
            // shuffle button: next goes through every track once, in the shuffled order
            tap(shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertNotEquals(inactive, shuffle.getColorFilter());
            // Tapping next once per row and collecting the current indexes: if there are
            // getItemCount distinct indexes, every row was reached once, whatever the shuffled
            // order.
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                tap(activity.findViewById(R.id.next));
                played.add(service.getPlaylist().getCurrentIndex());
            }
            assertEquals(list.getAdapter().getItemCount(), played.size());
            // the options menu's radio items
            menu(activity, R.id.repeat_mode_all);
            menu(activity, R.id.shuffle_mode_off);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            // The modes are stored as enum constant names.
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            // a new screen shows the stored modes
            controller.recreate();
            host.run();
            activity = controller.get();
            shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            assertEquals(inactive, shuffle.getColorFilter());
            assertNotEquals(inactive, repeat.getColorFilter());
            // ALL_TRACKS shows the plain repeat icon with the active filter, while shuffle off
            // keeps the inactive filter.
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        }
    }

    @Test
    public void menuShareAndRowShareSendListeningTo() throws Exception {
        for (String screen : new String[]{PODCAST, MUSIC}) {
            Activity activity = open(screen);
            RecyclerView list = list(activity, -1);
            tap(row(list, 0));
            menu(activity, R.id.share);
            // The menu Share sends the current track's title only.
            assertEquals("Listening to " + item(list, 0).title, sharedText(activity));
            // Walks back from the last row to the last cacheable one, whose row share adds the
            // item's uri after the title. The loop assumes the screen has at least one cacheable
            // row.
            int remote = list.getAdapter().getItemCount() - 1;
            while (!item(list, remote).isCacheable()) {
                remote--;
            }
            contextMenu(activity, row(list, remote), R.string.audio_context_menu_share);
            assertEquals("Listening to " + item(list, remote).title + " " + item(list, remote).uri,
                    sharedText(activity));
        }
    }

    /** AudioService's advance at the end of the list, in list and in shuffled order. */
    @Test
    public void serviceAdvanceFollowsRepeatAndShuffleAtTheEndOfTheList() throws Exception {
        for (Playlist.ShuffleMode shuffle : Playlist.ShuffleMode.values()) {
            // Builds a playlist straight from the AudioplayerActivity arrays and hands it to the
            // service, with no screen involved.
            Playlist playlist = new Playlist.Builder(service).fromResources(service,
                    R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                    R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types).build();
            playlist.folder = "AudioplayerActivity/playlist_0";
            playlist.shuffleMode = shuffle;
            service.setPlaylist(playlist);
            // The start index is recorded rather than assumed, because under SHUFFLE the first in
            // play order need not be 0.
            command(service.getPlayAction(), -1); // the first in play order
            int first = playlist.getCurrentIndex();
            command(service.getPreviousAction(), 0); // before the first: the last
            int end = playlist.getCurrentIndex();
            // Only in sequential order is the last track known to be size() - 1; in shuffled
            // order, end is just recorded for the checks below.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                assertEquals(playlist.size() - 1, end);
            }
            command(service.getNextAction(), 0); // a manual next wraps round
            assertEquals(first, playlist.getCurrentIndex());
            // Steps back to end, so that each repeat mode below is tested when the last track in
            // play order finishes.
            command(service.getPreviousAction(), 0);
            service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
            finishTrack();
            // ONE_TRACK restarts the finished track, so the index stays at end.
            assertEquals(end, playlist.getCurrentIndex());
            service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
            finishTrack();
            // ALL_TRACKS wraps from the last track to first and keeps playing.
            assertEquals(first, playlist.getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            command(service.getPreviousAction(), 0);
            service.setRepeatMode(Playlist.RepeatMode.OFF);
            finishTrack();
            // With OFF, the last track finishing stops playback.
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
    }

    /** A track that cannot be opened: skipped when the list goes on by itself, else reported. */
    @Test
    public void aFailingTrackIsSkippedWhilePlayingOnAndReportedOnTheTitleLine() throws Exception {
        Activity activity = open(MUSIC);
        RecyclerView list = list(activity, -1);
        AudioItem failing = item(list, 2);
        // Registers an IOException for row 2's uri, so setting that source on the player throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(failing.uri), new IOException("unreachable"));
        tap(row(list, 1));
        // Row 1 runs to its end, and the automatic advance must pass over row 2 and land on row 3.
        finishTrack();
        assertPlaying(activity, item(list, 3));
        // Chosen by hand, the same failing row stops playback instead of skipping. Its title line
        // shows error_unable_to_play with the track's title, and the play button comes back.
        tap(row(list, 2));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_unable_to_play, failing.title), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * "Download and play" on one screen while the service plays another screen's list: the
     * finished download's PLAY reloads the first list through its manager, then plays the
     * downloaded copy.
     */
    @Test
    public void downloadAndPlayReloadsItsPlaylistWhenAnotherOneIsPlaying() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity podcast = open(PODCAST);
        RecyclerView list = list(podcast, -1);
        File saved = podcast.getFileStreamPath(PODCAST + "_playlist.json");
        // Waits until the podcast screen has written its playlist file before the music screen
        // takes over the service.
        host.await(saved::exists);
        int remote = list.getAdapter().getItemCount() - 1;
        AudioItem track = item(list, remote);
        Activity music = open(MUSIC);
        // The service now plays the music list, so the download's PLAY has to switch playlists.
        tap(row(list(music, -1), 0));
        contextMenu(podcast, row(list, remote), R.string.audio_context_menu_download_and_play);
        host.await(() -> service.getState() == AudioService.PlaybackState.Playing
                && track.isSameAs(service.getCurrentItem()));
        // The current playlist's id carries the podcast screen's class name, and the service is
        // not streaming, which means the downloaded copy is what plays.
        assertTrue(service.getPlaylist().id.startsWith(podcast.getClass().getName()));
        assertTrue(!service.isStreaming());
    }

    /**
     * Sends an action straight to the service as a start intent carrying the TRACK_INDEX extra,
     * bypassing every screen, then runs the host so the command takes effect.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX", index);
        service.startService(intent);
        host.run();
    }

    /** Lets the playing track run to its end (five seconds). */
    private void finishTrack() {
        // 5100 ms rather than 5000, so that the track's completion falls inside the idled span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.run();
    }

    private static String sharedText(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the share
        // started by the step just before.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    private void contextMenu(Activity activity, View row, int titleId) {
        // Builds the row's context menu by hand and matches entries by their displayed title. If
        // no entry matches, the test fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(titleId) + " in the context menu");
    }

    /**
     * Checks the service and the screen together: Playing, the same item, its title shown, pause
     * in place of play, and the time visible.
     */
    private void assertPlaying(Activity activity, AudioItem item) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(item.isSameAs(service.getCurrentItem()));
        assertEquals(item.title, text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    // ---- helpers

    private Activity open(String screen) throws Exception {
        return controller(screen).get();
    }

    private ActivityController<? extends Activity> controller(String screen) throws Exception {
        // Resolves the screen by name within this test's package. setup() brings the activity to
        // resumed and visible, and host.run lets the screen's work finish before it is used.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        host.run();
        return controller;
    }

    /** The playlist view once its rows are there (-1: any count). */
    private RecyclerView list(Activity activity, int rows) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A negative rows value accepts any non-zero count; otherwise the adapter must reach
        // exactly that count.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && (rows < 0 || list.getAdapter().getItemCount() == rows));
        return list;
    }

    /** The row as the screen shows it now, laid out so that every row fits. */
    private static View row(RecyclerView list, int position) {
        // Measures and lays out the whole window at 480x3000 before each lookup, so every row has
        // a view holder. Without this step, findViewHolderForAdapterPosition returns null for rows
        // that were never laid out.
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AudioItem item(RecyclerView list, int position) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private void tap(View view) {
        // performClick returns true only when the view has a click listener, so tapping a view
        // that has none fails the test.
        assertTrue(view.performClick());
        host.run();
    }

    private void menu(Activity activity, int id) {
        // the screens leave the shuffle items unhandled (false) on purpose, so the result is not checked
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * getIdentifier returns 0 when the name is not found.
     */
    private static int res(String type, String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type,
                RuntimeEnvironment.getApplication().getPackageName());
    }
}
