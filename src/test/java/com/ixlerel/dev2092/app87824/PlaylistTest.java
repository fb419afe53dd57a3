/*
 * Drives the playlist code of four screens and their manager services under Robolectric, turning
 * each manager broadcast into a string in events and comparing whole sequences in order. The
 * screen test lets Host bind the services and deliver each started service's intents, so one run
 * call finishes a whole load or expand. The manager test calls each manager's onStartCommand
 * itself and waits through Host.await, polling events until enough have arrived. The other tests
 * build Playlist.PlaylistLoader, Playlist.PlaylistExpander and PlaylistAdapter directly, serving
 * feeds from a local HttpServer on a free port.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playlist load / expand / save through the Podcast screen, the four PlaylistManagers' broadcasts, and
 * the rules of Playlist's loader and expander and of PlaylistAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix with its trailing dot: PKG + screen is a screen's class name, and the helpers
     * also build manager class names and broadcast prefixes from it.
     */
    private static final String PKG = "com.ixlerel.dev2092.app87824.";
    /**
     * Also the first entry of MANAGED, so the screen test handles this screen first.
     */
    private static final String PODCAST = "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e";
    /**
     * Screen name suffixes; for each, the helpers derive the class "<name>_PlaylistManager", the
     * file "<name>_playlist.json" and the arrays "<name>_track_files", "_titles", "_descriptions"
     * and "_types".
     */
    private static final String[] MANAGED = {PODCAST, "Audioplayer_1578333029_4362381043_1f68a4842e",
            "Audioplayer_1578333298_37e5d5558c_6d56f18781", "Audioplayer_1578333568_f1366ccf07_a462fce6a0"};
    /**
     * Extra names carry one prefix for all four managers, while actions and broadcasts carry a
     * per-screen prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); load sends it as the maximum file age, and
     * the stale cases push timestamps beyond it.
     */
    private static final long DAY = 86400000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One entry per received broadcast in arrival order, cleared by assertEvents and await after
     * each match.
     */
    private final List<String> events = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * Removes every receiver listen registered, so none keeps appending to events after its test
     * ends.
     */
    @After
    public void unregister() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /**
     * Each screen with a podcast entry (Podcast, and Radio, Music and Library through their base screen's hooks): the first start
     * expands and saves, a reopen within a day loads the same rows and id, a stale file is
     * expanded again, and Refresh expands once more.
     */
    @Test
    public void screensExpandSaveReloadFreshReexpandStaleAndRefresh() throws Exception {
        // Podcast entries are fetched from the local media server, so it has to be up before any
        // screen starts.
        Host.startMediaServer();
        // One Host for all four screens: the player and cache services created for the first
        // screen are reused by the rest.
        Host host = new Host();
        for (String screen : MANAGED) {
            Class<? extends Activity> cls = Class.forName(PKG + screen).asSubclass(Activity.class);
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            String file = screen + "_playlist.json";
            // Registered before the screen exists so its first broadcast is caught; the filter
            // matches only this screen's prefix, so receivers left from earlier screens stay
            // silent.
            listen(screen);

            // first start: no file, so the screen expands the feed and saves
            ActivityController<? extends Activity> first = Robolectric.buildActivity(cls).setup();
            // Host delivers the manager's intents on this thread, so when run returns the expand
            // and save have finished and their broadcasts are in events.
            host.run();
            // No saved file exists yet, so the load reports NOT_FOUND before the expand.
            assertEvents(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            List<String> rows = rows(first.get());
            String[] files = app.getResources().getStringArray(array(screen, "files"));
            String[] titles = app.getResources().getStringArray(array(screen, "titles"));
            String[] types = app.getResources().getStringArray(array(screen, "types"));
            // More rows than array entries: a podcast entry's episodes take its place in the list.
            assertTrue(screen, rows.size() > files.length);
            for (int i = 0; i < files.length; i++) {
                // For example, an entry of type "asset" must appear by its own title, while a
                // "podcast" entry must not.
                assertEquals(screen, !types[i].equals("podcast"), rows.contains(titles[i]));
            }
            // A static method on the manager, reached through call.
            Playlist expanded = (Playlist) call(manager, "getLoadedPlaylist");
            // The expanded folder is the seed folder name ("<screen>/playlist") with an underscore
            // and more after it.
            assertTrue(screen, expanded.folder.startsWith(screen + "/playlist_"));
            // The saved timestamp; the reopen below must leave it unchanged.
            long built = timestamp(file);
            first.pause().stop().destroy();
            host.run();
            // Cleared after teardown's work is drained, so the next phase checks only its own
            // broadcasts.
            events.clear();

            // reopened within a day: the saved file is loaded, with the same rows and id
            ActivityController<? extends Activity> second = Robolectric.buildActivity(cls).setup();
            host.run();
            assertEvents(screen, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
            assertEquals(screen, rows, rows(second.get()));
            // The reloaded playlist still counts as the same playlist as the one expanded on first
            // start.
            assertTrue(screen, ((Playlist) call(manager, "getLoadedPlaylist")).isSamePlaylist(expanded));
            // The save after loading keeps the expansion's timestamp, so the one-day window counts
            // from the expand, not from the latest reopen.
            assertEquals(screen, built, timestamp(file));
            second.pause().stop().destroy();
            host.run();
            events.clear();

            // a file older than a day is not loaded: the screen expands again
            JSONObject json = new JSONObject(read(file));
            // Only the timestamp changes, two days back, which is past the one-day limit.
            json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
            write(file, json.toString());
            ActivityController<? extends Activity> third = Robolectric.buildActivity(cls).setup();
            host.run();
            assertEvents(screen, "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(screen, rows, rows(third.get()));
            // The re-expansion saves with a fresh timestamp.
            assertTrue(screen, System.currentTimeMillis() - timestamp(file) < DAY);

            // Refresh expands once more
            assertTrue(screen, shadowOf(third.get()).clickMenuItem(R.id.refresh));
            host.run();
            assertEvents(screen, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            // Even a refresh yields a playlist that counts as the same one as the first expansion.
            assertTrue(screen, ((Playlist) call(manager, "getLoadedPlaylist")).isSamePlaylist(expanded));
            assertEquals(screen, rows, rows(third.get()));
            third.pause().stop().destroy();
            host.run();
            events.clear();
        }
    }

    /**
     * Each manager, started for real (its own worker thread): EXPAND hands the player the expanded
     * playlist, broadcasts and saves, LOAD tells fresh, stale and missing files apart, CANCEL ends a
     * running expand as cancelled.
     */
    @Test
    public void eachManagerExpandsLoadsAndCancels() throws Exception {
        Host.startMediaServer();
        Host host = new Host();
        for (String screen : MANAGED) {
            // Each manager is an IntentService, so onStartCommand hands the intent to its worker
            // thread and returns at once.
            Class<? extends IntentService> cls = Class.forName(PKG + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            // Only created, not bound through Host; the test feeds it intents with start ids 1 to
            // 6 in order.
            ServiceController<? extends IntentService> controller = Robolectric.buildService(cls).create();
            IntentService manager = controller.get();
            // getActionPrefix is static, so it is invoked with no receiver; action names are built
            // from its result.
            String prefix = (String) cls.getMethod("getActionPrefix").invoke(null);
            String file = screen + "_playlist.json";
            listen(screen);

            // Installs an empty seed as the manager's loaded playlist, as a screen does before
            // EXPAND.
            Playlist seed = seed(cls, screen);
            AudioService audio = host.service(AudioService.class);
            audio.setPlaylist(seed);
            manager.onStartCommand(expand(prefix, screen, file), 0, 1);
            // The work runs on the worker thread, so the test polls until two broadcasts have
            // arrived.
            await(host, screen, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            Playlist expanded = (Playlist) call(cls, "getLoadedPlaylist");
            assertSame(screen, expanded, audio.getPlaylist()); // the player takes the expanded list
            assertTrue(screen, expanded.isSamePlaylist(seed));
            assertEquals(screen, seed.folder, expanded.folder);
            assertTrue(screen, expanded.size() > app.getResources().getStringArray(array(screen, "files")).length);

            manager.onStartCommand(load(prefix, file), 0, 2);
            await(host, screen, "PLAYLIST_LOADED");
            Playlist loaded = (Playlist) call(cls, "getLoadedPlaylist");
            // A new object equal in content to the expanded one, carrying the same timestamp.
            assertTrue(screen, loaded != expanded && loaded.contentEquals(expanded));
            assertEquals(screen, expanded.timestamp, loaded.timestamp);

            JSONObject json = new JSONObject(read(file));
            // One day and one minute back: just past the one-day limit load sends, so the manager
            // reports STALE.
            json.put("timestamp", System.currentTimeMillis() - DAY - 60000);
            write(file, json.toString());
            manager.onStartCommand(load(prefix, file), 0, 3);
            await(host, screen, "PLAYLIST_NOT_LOADED STALE");

            // With the file gone the same LOAD reports NOT_FOUND.
            app.deleteFile(file);
            manager.onStartCommand(load(prefix, file), 0, 4);
            await(host, screen, "PLAYLIST_NOT_LOADED NOT_FOUND");

            cancelRunningExpand(host, manager, prefix, screen, file, cls);
            // Destroys this manager before the loop builds the next screen's.
            controller.destroy();
        }
    }

    /** CANCEL reaches the manager on the main thread while its worker fetches the feed. */
    private void cancelRunningExpand(Host host, IntentService manager, String prefix, String screen,
                                     String file, Class<?> cls) throws Exception {
        // fetching opens once the worker asks for the feed URL; release holds the worker there
        // until the test lets it go.
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The previous selector, restored in the finally block.
        ProxySelector proxies = ProxySelector.getDefault();
        // java.net URL connections ask the default ProxySelector before connecting, on the
        // connecting thread, so blocking in select stalls the worker before the feed request is
        // sent.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only feed requests are held; any other URL passes straight through.
                if (uri.getPath().endsWith("/feed.xml")) {
                    fetching.countDown();
                    try {
                        // Waits at most 10 s, so a test that fails before releasing cannot hold
                        // the worker forever.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared when it threw.
                        Thread.currentThread().interrupt();
                    }
                }
                // A direct connection.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // A fresh empty seed, as the manager gets before any EXPAND.
            seed(cls, screen);
            manager.onStartCommand(expand(prefix, screen, file), 0, 5);
            // Continues only once the worker is inside the feed fetch; the await returns false if
            // that takes over 10 s.
            assertTrue(screen, fetching.await(10, TimeUnit.SECONDS));
            // Sent while the fetch is still held, so the cancel lands in the middle of a running
            // expand.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 6);
            release.countDown();
            // A cancelled expand ends with one ERROR broadcast with status CANCELLED_EXPANDING,
            // and neither EXPANDED nor SAVED.
            await(host, screen, "ERROR CANCELLED_EXPANDING");
        } finally {
            release.countDown();
            ProxySelector.setDefault(proxies);
        }
        // readStatus is static and takes a Context; its result is compared by its text.
        assertEquals(screen, "CANCELLED_EXPANDING", call(cls, "readStatus", app).toString());
        assertFalse(screen, Arrays.asList(app.fileList()).contains(file));
    }

    @Test
    public void loaderSavesWholeAndLoadsEqualOrReportsWhy() throws Exception {
        // One item of each type; the remote one has a null title and description, to check that
        // nulls round-trip.
        Playlist saved = new Playlist("cls#dir", "Title", Arrays.asList(
                new AudioItem("a.ogg", "A", "first", AudioItem.Type.ASSET),
                new AudioItem("http://h/b.ogg", null, null, AudioItem.Type.REMOTE),
                new AudioItem("http://h/live", "Live", "", AudioItem.Type.STREAM)));
        saved.folder = "dir";
        saved.activityClassName = "cls";
        saved.creator = "Creator";
        saved.image = "http://h/cover.jpg";
        // Contains quotes, so the round trip checks escaping in the saved text.
        saved.annotation = "About \"it\"";
        saved.info = "http://h/";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 is the last item, so the loaded index must not be clamped.
        saved.setCurrentIndex(2);
        saved.timestamp = 12345L;
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        // The save writes exactly one file, under the given name.
        assertEquals(Arrays.asList("p.json"), Arrays.asList(app.fileList()));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loaded.contentEquals(saved));
        assertTrue(loaded.hasSameOrder(saved));
        // A null title loads back as null, not as text.
        assertNull(loaded.getItem(1).title);
        assertEquals(Arrays.asList("Title", "dir", "cls", "Creator", "http://h/cover.jpg", "About \"it\"", "http://h/"),
                Arrays.asList(loaded.title, loaded.folder, loaded.activityClassName, loaded.creator,
                        loaded.image, loaded.annotation, loaded.info));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(12345L, loaded.timestamp);
        // The loader keeps the file's timestamp too, alongside the playlist's.
        assertEquals(12345L, loader.timestamp);

        try {
            // A missing file throws FileNotFoundException instead of setting the failure flag.
            new Playlist.PlaylistLoader().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Text that is not JSON, an unsupported version, and version 1 holding only an id: each
        // loads without throwing and ends with hasFailed true.
        for (String bad : new String[] {"not json", "{\"version\":2}", "{\"version\":1,\"id\":\"x\"}"}) {
            write("bad.json", bad);
            Playlist.PlaylistLoader badLoader = new Playlist.PlaylistLoader();
            badLoader.load(app, "bad.json");
            assertTrue(bad, badLoader.hasFailed());
        }
    }

    @Test
    public void expanderAddsNothingFromAFeedItCannotRead() throws Exception {
        // The feed breaks off inside a second item, so the document never closes; its one complete
        // item must not be added either.
        HttpServer server = serve("/broken", 200, "<rss><channel><item><title>T</title>"
                + "<enclosure url=\"http://h/part.ogg\"/></item><item><title>");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Four entries: an asset, the broken feed, a path with no context (the server answers
            // 404) and a remote file.
            Playlist playlist = new Playlist.PlaylistExpander("cls#dir", "Title").expand(
                    new String[] {"a.ogg", base + "/broken", base + "/missing", "http://h/b.ogg"},
                    new String[] {"A", "feed", "feed", "B"}, new String[] {"", "", "", ""},
                    new String[] {"asset", "podcast", "podcast", "remote"}).build();
            // Only the asset and the remote file remain; neither feed adds anything.
            assertEquals(2, playlist.size());
            assertEquals("a.ogg", playlist.getItemUri(0));
            assertEquals("http://h/b.ogg", playlist.getItemUri(1));
            // Here the folder is the text after '#' in the id "cls#dir".
            assertEquals("dir", playlist.folder);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expanderStopsBetweenEntriesOnCancel() throws Exception {
        // Final so the first feed's handler can cancel it during the expand.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("cls#dir", "Title");
        final AtomicInteger laterFetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The expander is cancelled while its first feed is being served, between the first and
        // second entries.
        server.createContext("/first", exchange -> {
            expander.cancel();
            send(exchange, 200, "<rss><channel><item><title>T</title>"
                    + "<enclosure url=\"http://h/1.ogg\"/></item></channel></rss>");
        });
        // Counts requests for the second feed, which must stay at zero.
        server.createContext("/second", exchange -> {
            laterFetches.incrementAndGet();
            send(exchange, 200, "<rss/>");
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            expander.expand(new String[] {base + "/first", base + "/second", "a.ogg"},
                    new String[] {"", "", "A"}, new String[] {"", "", ""},
                    new String[] {"podcast", "podcast", "asset"});
            assertEquals(0, laterFetches.get());
            assertTrue(expander.isCancelled());
            // A cancelled expander builds no playlist.
            assertNull(expander.build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void adapterShowsTitleOrUriMarksCurrentAndReportsPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second item's empty title makes its row fall back to the URI.
        Playlist playlist = new Playlist("cls#dir", null, Arrays.asList(
                new AudioItem("a.ogg", "A", "first", AudioItem.Type.ASSET),
                new AudioItem("http://h/b.ogg", "", null, AudioItem.Type.REMOTE)));
        // Index 1 is current, so row 1 must be activated and bold while row 0 is not.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Both listeners record their position, so one list shows the order and source of the
        // calls.
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist,
                R.layout.audio_list_row_audioplayer_1578332729_1222b2ead6_f2b6f78f4e));
        activity.setContentView(list);
        // The RecyclerView creates and binds rows only once measured and laid out.
        layout(activity);

        View row0 = list.getChildAt(0);
        View row1 = list.getChildAt(1);
        assertEquals("A", ((TextView) row0.findViewById(R.id.row_title)).getText().toString());
        assertEquals("http://h/b.ogg", ((TextView) row1.findViewById(R.id.row_title)).getText().toString());
        assertFalse(row0.isActivated());
        assertTrue(row1.isActivated());
        assertEquals(Typeface.BOLD, ((TextView) row1.findViewById(R.id.row_title)).getTypeface().getStyle());
        row1.performClick();
        // A context menu on row 0 reports position 0 through the menu listener.
        row0.showContextMenu();
        assertEquals(Arrays.asList("click 1", "menu 0"), calls);
    }

    // --- helpers ---

    /** Records each broadcast of the screen's manager as "NAME" or "NAME STATUS". */
    private void listen(String screen) {
        // Broadcast actions carry the screen's own prefix, so each receiver hears only its
        // screen's manager.
        final String prefix = PKG + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // An intent whose categories are all in the filter matches, so broadcasts that carry the
        // default category pass too; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action prefix + "PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED STALE".
                events.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private void assertEvents(String screen, String... expected) {
        // The whole list must match in order, so any extra or missing broadcast fails.
        assertEquals(screen, Arrays.asList(expected), events);
        events.clear();
    }

    private void await(Host host, String screen, String... expected) throws Exception {
        // Stops waiting once at least as many events have arrived as expected; extra events
        // arriving in the same run make the exact comparison fail.
        host.await(() -> events.size() >= expected.length);
        assertEquals(screen, Arrays.asList(expected), events);
        events.clear();
    }

    private List<String> rows(Activity activity) {
        // Children exist only after layout, and only rows that fit in the 480 × 1600 window become
        // children, so the list holds the visible rows.
        layout(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact specs on both axes make row placement independent of content size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    private Playlist seed(Class<?> cls, String screen) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        // Together with the next line, this is the folder and screen class a screen's manager
        // expects in its seed.
        builder.folder = screen + "/playlist";
        builder.activityClassName = PKG + screen;
        Playlist seed = builder.build();
        // Installed through the manager's static setter.
        call(cls, "setLoadedPlaylist", seed);
        return seed;
    }

    private Intent expand(String prefix, String screen, String file) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        // Resource ids are sent, not the arrays; each comes from array and is 0 when the name is
        // not found.
        intent.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
        intent.putExtra(EXTRA + "FILENAME", file);
        // Makes every EXPAND end with a save and its PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent load(String prefix, String file) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private int array(String screen, String what) {
        // Looks up, for example, "<screen>_track_files" among the app's array resources;
        // getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + what, "array", app.getPackageName());
    }

    private static Object call(Class<?> cls, String name, Object... args) throws Exception {
        // Only methods declared by this class are searched, and the first with the right name and
        // argument count is taken.
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // No receiver is passed, so the method found must be static.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private long timestamp(String file) throws Exception {
        // The timestamp the last save wrote into the file.
        return new JSONObject(read(file)).getLong("timestamp");
    }

    private String read(String file) throws IOException {
        try (InputStream in = app.openFileInput(file)) {
            byte[] data = new byte[in.available()];
            int n = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full.
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            return new String(data, "UTF-8");
        }
    }

    private void write(String file, String text) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file.
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static HttpServer serve(String path, final int code, final String body) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> send(exchange, code, body));
        server.start();
        return server;
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        // The body length sets Content-Length; closing the body stream completes the exchange.
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
