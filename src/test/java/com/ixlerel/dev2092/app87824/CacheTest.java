/*
 * Robolectric tests of the offline audio cache. They cover the row context menu on two playlist
 * screens, the AudioCacheService intents and a restart that reloads the saved map, and the
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader services with their local broadcasts. They
 * also cover HttpDownloader against an in-process HTTP server, and AudioCacheMap eviction and
 * cancelled saves. setUp starts the media server and a fresh Host for every test. Screens are
 * opened through open(), which waits for rows and a registered map, and rows are driven by
 * longPress() followed by choose(), both working on the latest dialog.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Map file name the screens switch to; open() waits until a map is registered under it.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix of AudioCacheService actions; intent() appends the action name to it.
     */
    private static final String A = "com.ixlerel.dev2092.app87824.AudioCache.action.";
    /**
     * Prefix of every extra key the cache intents carry.
     */
    private static final String X = "com.ixlerel.dev2092.app87824.extra.";
    /**
     * Track urls of the media server; E4 must be a row on the Music screen and C4 on the Podcast
     * screen, or positionOf fails the test.
     */
    private static final String E4 = "http://localhost:8765/files/tone_e4.ogg";
    private static final String C4 = "http://localhost:8765/files/tone_c4.ogg";
    /**
     * Prefixes to which the tests append "action." or "broadcast." plus a name.
     */
    private static final String SAVER = "com.ixlerel.dev2092.app87824.AudioCacheSaver.";
    private static final String UPDATER = "com.ixlerel.dev2092.app87824.AudioCacheUpdater.";
    private static final String DOWNLOADER = "com.ixlerel.dev2092.app87824.FileDownloader.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Set before the Host exists, so services created later see mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.startMediaServer();
        host = new Host();
    }

    /** The offline cache on the Music screen: download, cancel, play the cached copy, rewind, delete. */
    @Test
    public void contextMenuDownloadsAndTheCachedCopyPlays() throws Exception {
        // open() returns only once the rows are final and the cache map is registered, so
        // positionOf sees the rows the test clicks.
        Activity screen = open(Audioplayer_1578333298_37e5d5558c_6d56f18781.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        int position = positionOf(list, E4);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);

        List<String> menu = longPress(list, position);
        assertTrue(menu.contains(screen.getString(R.string.audio_context_menu_download)));
        assertTrue(menu.contains(screen.getString(R.string.audio_context_menu_download_and_play)));
        // choose() idles the main looper after the click, so the next long press already sees the
        // download as pending and offers cancel.
        choose(R.string.audio_context_menu_download);
        assertTrue(longPress(list, position).contains(screen.getString(R.string.audio_context_menu_cancel_download)));
        choose(R.string.audio_context_menu_cancel_download);
        // as Android does, the cancel reaches FileDownloader.onStartCommand while the download
        // still waits in its queue (the host runs an IntentService's intents by onHandleIntent only)
        Intent download = shadowOf(app).getNextStartedService();
        // The two started services come off the queue in the order chosen: download, then cancel.
        // The cancel is delivered first, so the download that follows finds itself cancelled.
        Intent cancel = shadowOf(app).getNextStartedService();
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 1);
        app.startService(download);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(E4).status);
        assertFalse(cache.isCached(E4));
        assertFalse(new File(cache.getFilePath(E4)).exists());

        longPress(list, position);
        choose(R.string.audio_context_menu_download);
        host.await(() -> cache.isCached(E4));
        String path = cache.getFilePath(E4);
        // The downloaded copy is checked by its length against the asset of the same name.
        assertEquals(new File("src/main/assets/AudioplayerActivity/playlist_0/tone_e4.ogg").length(), new File(path).length());

        // only the cached file is known to the player, so it plays only if the path is used
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The row is clicked only after caching; isStreaming being false afterwards shows playback
        // used the local file and not the url.
        row(list, position).performClick();
        host.await(audio::isPlaying);
        assertEquals(E4, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());

        // Both the player and the stored record are moved to 3000 ms, so the rewind can be checked
        // to reset each of them.
        audio.seekTo(3000);
        cache.setPlaybackPosition(E4, 3000);
        longPress(list, position);
        choose(R.string.audio_context_menu_rewind);
        assertTrue(audio.getCurrentPosition() < 3000);
        assertEquals(0, cache.getCacheItem(E4).playbackPosition);

        // Delete is offered only now that the file is cached; the wait ends when the record stops
        // counting as cached, and the file must be gone by then.
        assertTrue(longPress(list, position).contains(screen.getString(R.string.audio_context_menu_delete_download)));
        choose(R.string.audio_context_menu_delete_download);
        host.await(() -> !cache.isCached(E4));
        assertFalse(new File(path).exists());
    }

    /** The offline cache on the Podcast screen: download and play plays the cached copy once the download is done. */
    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        Activity screen = open(Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        int position = positionOf(list, C4);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        // The map's temp path for C4 is read before any download, so the player can be told about
        // that file in advance; after download-and-play the cache must report the same path.
        String path = AudioCacheService.getCacheMap(CACHE).getTempPath(C4);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));

        longPress(list, position);
        choose(R.string.audio_context_menu_download_and_play);
        host.await(audio::isPlaying);
        assertTrue(cache.isCached(C4));
        assertEquals(path, cache.getFilePath(C4));
        assertEquals(C4, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    /** Each AudioCache intent, and the saved map loaded back after the service restarts. */
    @Test
    public void cacheIntentsAndRestart() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCacheFile(CACHE); // as a screen does once connected
        // START on its own creates no record for E4.
        app.startService(intent("START"));
        host.run();
        assertFalse(cache.hasItem(E4));

        app.startService(intent("DOWNLOAD").putExtra(X + "FROM_URI", E4));
        host.await(() -> cache.isCached(E4));
        String path = cache.getFilePath(E4);
        assertTrue(new File(path).exists());
        // a request for a file already cached leaves the service out of the foreground
        app.startService(intent("DOWNLOAD").putExtra(X + "FROM_URI", E4));
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // SAVE_CACHE with another FILENAME writes the map under that name; load() reads it back
        // into a fresh AudioCacheMap.
        app.startService(intent("SAVE_CACHE").putExtra(X + "FILENAME", "copy.dat"));
        host.run();
        assertTrue(load("copy.dat").isCached(E4));

        // the service and then the process end
        cache.onDestroy();
        host.run();
        // Registering null under both names stands for the ended process, so the restarted service
        // has to read the maps from storage and cannot reuse the ones in memory.
        AudioCacheService.registerCacheMap("copy.dat", null);
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(intent("LOAD_CACHE").putExtra(X + "FILENAME", "copy.dat"), 0, 1);
        host.run();
        assertTrue(AudioCacheService.getCacheMap("copy.dat").isCached(E4));
        // Switching back to CACHE must bring back the E4 record with the path the first service
        // gave it.
        restarted.switchCacheFile(CACHE);
        host.run();
        assertTrue(restarted.isCached(E4));
        assertEquals(path, restarted.getFilePath(E4));

        // DELETE removes the cached file as well as the record.
        restarted.onStartCommand(intent("DELETE").putExtra(X + "FROM_URI", E4), 0, 2);
        host.await(() -> !restarted.isCached(E4));
        assertFalse(new File(path).exists());
    }

    /** A download queued for another cache file is written to that file by AudioCacheUpdater. */
    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The queued E4 download belongs to other.dat. Switching to CACHE before it finishes
        // leaves the updater to write DOWNLOADED into other.dat, and the wait reads that file from
        // storage.
        cache.switchCacheFile("other.dat");
        host.run();
        assertTrue(cache.queueDownload(E4));
        cache.switchCacheFile(CACHE);
        host.await(() -> app.getFileStreamPath("other.dat").exists() && load("other.dat").isCached(E4));
        AudioCacheMap other = load("other.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(E4));
        assertTrue(new File(other.getFilePath(E4)).exists());
    }

    /** A request without extras ends in ERROR; a CANCEL, once handled, does nothing more in the queue. */
    @Test
    public void requestsWithoutExtrasAndQueuedCancelsEndInTheirBroadcast() throws Exception {
        // Receivers are registered before the requests, so broadcasts are recorded in the order
        // sent. The expected list holds one ERROR for each empty intent, one CANCELLED for the
        // downloader's cancel, and nothing from the saver's CANCEL.
        List<String> told = record(SAVER + "broadcast.ERROR", DOWNLOADER + "broadcast.ERROR",
                DOWNLOADER + "broadcast.CANCELLED");
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onHandleIntent(new Intent());
        saver.onHandleIntent(new Intent(SAVER + "action.CANCEL"));
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onHandleIntent(new Intent());
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL"), 0, 1); // cancels all
        host.run();
        assertEquals(Arrays.asList(SAVER + "broadcast.ERROR", DOWNLOADER + "broadcast.ERROR",
                DOWNLOADER + "broadcast.CANCELLED"), told);
    }

    /** Two requests queued on the saver, then on the updater: the notice stays up until both are done. */
    @Test
    public void saverAndUpdaterKeepTheNoticeUntilTheLastQueuedRequest() throws Exception {
        AudioCacheService.registerCacheMap("map.dat", new AudioCacheMap());
        // IntentService keeps its worker looper in the private field mServiceLooper; reading it
        // lets the test pause the worker and run the queued intents one at a time.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // The saver request names map.dat, registered just above; the updater request comes from
        // update().
        for (Intent request : new Intent[]{new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "map.dat"),
                update(new Intent(app, AudioCacheUpdater.class))}) {
            // The service class is taken from the intent's component, so one loop body serves both
            // services.
            Class<? extends IntentService> cls = Class.forName(request.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(cls).create().get();
            Looper worker = (Looper) looper.get(service);
            // With the worker paused, both onStartCommand calls only queue their intents. After
            // one task a request is still pending and the service must stay in the foreground;
            // after the second it must have left it.
            shadowOf(worker).pause();
            service.onStartCommand(request, 0, 1);
            service.onStartCommand(request, 0, 2);
            shadowOf(worker).runOneTask();
            assertFalse(cls.getSimpleName(), shadowOf(service).isForegroundStopped());
            shadowOf(worker).runOneTask();
            assertTrue(cls.getSimpleName(), shadowOf(service).isForegroundStopped());
        }
    }

    /** The updater is destroyed (after a CANCEL) while it loads, then while it saves: CANCELLED, nothing saved. */
    @Test
    public void updaterStoppedWhileLoadingOrSavingReportsCancelledAndSavesNothing() throws Exception {
        // map.dat starts with only C4 downloaded. Each updater run would add E4, so E4's absence
        // afterwards shows that nothing was saved.
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(C4, CacheItem.CacheState.DOWNLOADED);
        map.save(app, "map.dat", new SimpleCancelToken());
        List<String> told = record(UPDATER + "broadcast.SAVED", UPDATER + "broadcast.CANCELLED");
        // One pass destroys the updater while map.dat is opened for reading, the other while it is
        // opened for writing.
        for (boolean whileLoading : new boolean[]{true, false}) {
            StoppedUpdater updater = Robolectric.buildService(StoppedUpdater.class).create().get();
            updater.whileLoading = whileLoading;
            updater.onHandleIntent(update(new Intent()));
            host.run();
            assertEquals(Collections.singletonList(UPDATER + "broadcast.CANCELLED"), told);
            assertFalse(load("map.dat").containsItem(E4));
            // Clearing the list lets the second pass expect exactly one broadcast of its own.
            told.clear();
        }
    }

    /** Android destroys the updater, as a CANCEL's stopSelf does, while it reads or writes the map. */
    public static class StoppedUpdater extends AudioCacheUpdater {
        /**
         * True destroys the service when the map is opened for reading, false when it is opened
         * for writing.
         */
        boolean whileLoading;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // onDestroy runs before the stream is opened, so the updater is already stopped when
            // the read or write begins.
            if (whileLoading) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!whileLoading) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Builds a SET_DOWNLOADED request that records E4 in map.dat at a fixed path; a bare Intent
     * gets the action here, with no component.
     */
    private static Intent update(Intent intent) {
        return intent.setAction(UPDATER + "action.SET_DOWNLOADED").putExtra(X + "AUDIO_CACHE_FILENAME", "map.dat")
                .putExtra(X + "KEY", E4).putExtra(X + "PATH", "/sdcard/tone_e4.ogg");
    }

    /** Records the local broadcasts of these actions. */
    private List<String> record(String... actions) {
        // The list is returned live: each matching broadcast is appended as the receiver gets it,
        // so later broadcasts keep arriving in it.
        final List<String> told = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, filter);
        return told;
    }

    @Test
    public void downloaderSendsAcceptAndRefusesUnacceptableType() throws Exception {
        HttpServer server = serve("text/html; charset=UTF-8", new byte[1000]);
        File to = new File(app.getCacheDir(), "page.ogg");
        try {
            HttpDownloader.download(url(server), to, "audio/*", Collections.singletonList("text/html"), null);
            fail("text/html accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        } finally {
            server.stop(0);
        }
        // accepts is filled by serve()'s handler, one entry per request.
        assertEquals(Collections.singletonList("audio/*"), accepts);
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void downloaderReportsProgressAtIntervalAndStopsWhenAsked() throws Exception {
        // A body of 100000 bytes against a 10000-byte progress interval: each recorded count must
        // exceed the one before by at least 10000, and at least five reports are required.
        HttpServer server = serve("audio/ogg", new byte[100000]);
        final List<Long> progress = new ArrayList<>();
        // A one-element array, so the anonymous listener can write the total back.
        final long[] total = {0};
        File full = new File(app.getCacheDir(), "full.ogg");
        File stopped = new File(app.getCacheDir(), "stopped.ogg");
        try {
            HttpDownloader.download(url(server), full, null, null, listener(total, progress, false));
            // This listener returns true from onProgress, which asks the download to stop;
            // afterwards neither the file nor its .part file may exist. Its reports go to a
            // throwaway list.
            HttpDownloader.download(url(server), stopped, null, null, listener(total, new ArrayList<Long>(), true));
        } finally {
            server.stop(0);
        }
        assertEquals(100000, total[0]);
        assertEquals(100000, full.length());
        assertTrue(progress.size() >= 5);
        long last = 0;
        for (long bytes : progress) {
            assertTrue(bytes - last >= 10000);
            last = bytes;
        }
        assertFalse(stopped.exists());
        assertFalse(new File(stopped.getPath() + ".part").exists());
    }

    @Test
    public void evictionDeletesTheLowestPriorityFileAndSparesDownloads() throws Exception {
        final List<String> told = new ArrayList<>();
        // The map is built with 3 as its first argument, and the callback records the key and
        // success flag of each deletion. Adding a fourth item (new) must delete only the complete
        // file at priority 1, sparing the QUEUED item and the file at priority 5.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> told.add(key + " " + success));
        map.setPriorityAndStatus("queued", 0, CacheItem.CacheState.QUEUED);
        File old = cachedFile(map, "old", 5);
        File low = cachedFile(map, "low", 1);
        map.setStatus("new", CacheItem.CacheState.READY);
        // The deletion is reported later, so the test waits for the first callback before
        // checking.
        host.await(() -> !told.isEmpty());
        assertEquals(Collections.singletonList("low true"), told);
        assertFalse(low.exists());
        assertTrue(old.exists());
        assertTrue(map.containsItem("queued") && map.containsItem("old") && !map.containsItem("low"));
    }

    @Test
    public void cancelledSaveKeepsThePreviousFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("first", CacheItem.CacheState.DOWNLOADED);
        map.save(app, "map.dat", new SimpleCancelToken());
        map.setStatus("second", CacheItem.CacheState.DOWNLOADED);
        // Cancelling partway through the second save must leave map.dat as the first save wrote
        // it, without second, and no map.dat.tmp behind.
        map.save(app, "map.dat", new CancelToken() {
            private int checks;

            @Override
            public void cancel() {
            }

            @Override
            public boolean isCancelled() {
                return checks++ > 0; // cancelled after the first entry
            }
        });
        AudioCacheMap saved = load("map.dat");
        assertTrue(saved.containsItem("first"));
        assertFalse(saved.containsItem("second"));
        assertFalse(app.getFileStreamPath("map.dat.tmp").exists());
    }

    /**
     * An explicit intent naming AudioCacheService, with no data uri.
     */
    private Intent intent(String action) {
        return new Intent(A + action, null, app, AudioCacheService.class);
    }

    /**
     * Reads a map file into a new AudioCacheMap with a token that is never cancelled.
     */
    private AudioCacheMap load(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, name, new SimpleCancelToken());
        return map;
    }

    /**
     * Creates an empty file in the cache dir and records it as a complete entry with the given
     * priority; createNewFile returns false, failing the assertion, if the file already exists.
     */
    private File cachedFile(AudioCacheMap map, String key, int priority) throws IOException {
        File file = new File(app.getCacheDir(), key + ".ogg");
        assertTrue(file.createNewFile());
        map.setPath(key, file.getPath());
        map.setComplete(key, true);
        map.setPriority(key, priority);
        return file;
    }

    /**
     * Accept header of every request served through serve(), in arrival order, across all the
     * servers of one test.
     */
    private final List<String> accepts = new ArrayList<>();

    private HttpServer serve(final String type, final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length up front sends a fixed Content-Length rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The handler is mounted at "/", so the path is only a name and does not change the
        // answer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
    }

    private static HttpDownloader.ProgressListener listener(final long[] total, final List<Long> progress,
                                                            final boolean stop) {
        return new HttpDownloader.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }

            @Override
            public int getProgressInterval() {
                // Progress is asked for every 10000 bytes, the spacing the progress test checks.
                return 10000;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                progress.add(progressBytes);
                return stop;
            }
        };
    }

    private Activity open(Class<? extends Activity> cls) throws Exception {
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // the podcast row is expanded and the cache service connected
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !hasPodcast(list) && AudioCacheService.getCacheMap(CACHE) != null);
        return screen;
    }

    /**
     * True while any row's item has type PODCAST.
     */
    private static boolean hasPodcast(RecyclerView list) {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((AudioItem) adapter.getItem(i)).type == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position of the first row with this uri; a missing row fails the test with an
     * AssertionError.
     */
    private static int positionOf(RecyclerView list, String uri) {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (uri.equals(((AudioItem) adapter.getItem(i)).uri)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + uri);
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and idling the main looper lets RecyclerView bind the row, since
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the titles of the context menu it shows. */
    private static List<String> longPress(RecyclerView list, int position) {
        // The long click must be handled, and the idle lets the menu dialog appear before it is
        // read.
        assertTrue(row(list, position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Titles are read from the latest dialog's list adapter by toString.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Clicks the first entry whose text equals the string resource, then idles the main looper so
     * the click's effects have run before the caller goes on; a label with no matching entry fails
     * the test.
     */
    private void choose(int title) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = app.getString(title);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " is not in the menu");
    }
}

