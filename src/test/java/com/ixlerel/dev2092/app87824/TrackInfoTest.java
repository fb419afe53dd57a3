/*
 * Exercises the row context menu's Track info entry on each screen, and the ShoutcastInfoTask the
 * screens use for stream status. setUp maps every asset file descriptor to the single key "asset"
 * and tags the three remote URLs, so each asset row reads the same tags and each remote row reads
 * the remote ones; a shared /stream connection and local HttpServers supply the status pages.
 * trackInfo drives most checks: it lays out the window, picks the group-6 entry, sees progress
 * dialog 3, waits for an AlertDialog and checks that dialog 3 is gone. controller holds the last
 * opened screen for recreate, and tearDown stops every server and connection the test started.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info: row context menu "Track info" -> progress dialog 3 -> info dialog 2, on every
 * screen, then the rules of ShoutcastInfoTask it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The remote tone rows' URLs, each tagged in setUp with the same remote metadata.
     */
    private static final String REMOTE_C4 = "http://localhost:8765/files/tone_c4.ogg";
    private static final String REMOTE_E4 = "http://localhost:8765/files/tone_e4.ogg";
    private static final String REMOTE_G4 = "http://localhost:8765/files/tone_g4.ogg";

    private Host host;
    /**
     * Set by open to the latest screen, so turnedWhileReadingAssetTagsShowsThem can recreate that
     * screen.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Every HttpServer made by serve, stopped in tearDown.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * One /stream connection opened on first need and held for the rest of the test, so the
     * stream's status page has a listener to count.
     */
    private HttpURLConnection listener;

    @Before
    public void setUp() throws Exception {
        Host.startMediaServer();
        host = new Host();
        // every asset descriptor gets the key "asset"
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Asset tag title", "Asset artist", "Asset album", "2001", "Ambient");
        for (String url : new String[]{REMOTE_C4, REMOTE_E4, REMOTE_G4}) {
            // Retriever metadata is looked up by DataSource, so the key is built the same way for
            // a URL, with an empty header map.
            DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tag title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
        }
    }

    @After
    public void tearDown() {
        // Undoes the descriptor transform from setUp, so it cannot reach other tests.
        DataSource.reset();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        if (listener != null) {
            listener.disconnect();
        }
    }

    /**
     * Stores the five tag values under one retriever key.
     */
    private static void tag(String key, String title, String artist, String album, String year, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    // ---- the Podcast and Music screens ----

    @Test
    public void podcastScreenShowsTagsOfAssetAndRemoteAndStatusOfStream() throws Exception {
        Activity a = open(Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.class);
        // The Podcast screen keeps its inline callbacks: the tag title wins over the item title
        Dialog d = trackInfo(a, "A4 tone");
        assertEquals("Asset tag title", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Asset artist");
        assertRow(d, R.id.album_text, "Asset album");
        assertRow(d, R.id.year_text, "2001");
        // The description comes from the playlist item, not from the tags.
        assertRow(d, R.id.description_text, "A sine tone on concert A");
        assertRow(d, R.id.shoutcast_text, null);

        d = trackInfo(a, "Remote C4 tone");
        assertEquals("Remote tag title", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Remote artist");
        assertRow(d, R.id.year_text, "2002");

        // The Podcast screen's arrays hold no stream: its remote row is turned into one
        AudioItem item = item(a, "Remote C4 tone");
        // Changes the adapter's own item in place, so the next Track info reads the stream type
        // and the /stream URL.
        item.type = AudioItem.Type.STREAM;
        item.uri = "http://localhost:8765/stream";
        assertLiveFigures(a, "Remote C4 tone");
    }

    @Test
    public void musicScreenShowsTagsOfAssetAndRemoteAndStatusOfStream() throws Exception {
        Activity a = open(Audioplayer_1578333298_37e5d5558c_6d56f18781.class);
        // The Music screen's TrackTagsCallback keeps the item title
        Dialog d = trackInfo(a, "A5 tone");
        assertEquals("A5 tone", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Asset artist");
        assertRow(d, R.id.album_text, "Asset album");
        assertRow(d, R.id.year_text, "2001");
        assertRow(d, R.id.shoutcast_text, null);

        d = trackInfo(a, "Remote E4 tone");
        assertEquals("Remote E4 tone", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Remote artist");
        assertRow(d, R.id.year_text, "2002");

        // On the Music screen, the Tone radio row is already a stream, so no item is changed.
        assertLiveFigures(a, "Tone radio");
    }

    /** Track info of a stream row, with one /stream connection open first: the status page counts it. */
    private void assertLiveFigures(Activity a, String itemTitle) throws Exception {
        if (listener == null) {
            listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
            // At least one byte must arrive, so the connection is live before the status page is
            // fetched.
            assertTrue(listener.getInputStream().read(new byte[1024]) > 0);
        }
        Dialog d = trackInfo(a, itemTitle);
        String line = System.getProperty("line.separator");
        String title = text(d, R.id.title_text);   // item title, blank line, the song now playing
        // The title must be the item title, two line separators and then a non-empty song, which
        // is why the length must exceed the prefix.
        assertTrue(title, title.startsWith(itemTitle + line + line) && title.length() > itemTitle.length() + 2 * line.length());
        String figures = text(d, R.id.shoutcast_text);
        assertEquals(View.VISIBLE, d.findViewById(R.id.shoutcast_text).getVisibility());
        // The first group is the listener count and the second the unique count. Both must be at
        // least 1, since the held connection is listening.
        Matcher m = Pattern.compile("Listeners: (\\d+) \\((\\d+) unique\\)").matcher(figures);
        assertTrue(figures, figures.startsWith("Stream is online") && m.find());
        assertTrue(figures, Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(2)) >= 1);
        // Max listeners and bitrate are fixed by the stream server, while the listener counts
        // vary.
        assertTrue(figures, figures.contains("Max listeners: 32") && figures.endsWith("Bitrate: 128 kbps"));
        // A stream row shows no artist row.
        assertRow(d, R.id.artist_text, null);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        for (Class<? extends Activity> cls : screens(1, 3)) {
            // On each screen a different asset row is used: C6 tone on Music, B4 tone on Podcast.
            String title = cls == Audioplayer_1578333298_37e5d5558c_6d56f18781.class ? "C6 tone" : "B4 tone";
            Activity a = open(cls);
            AudioItem item = item(a, title);
            // With its asset name replaced by one that does not exist, the row has no tags, so the
            // dialog falls back to the item's title and description.
            item.uri = "missing.ogg";
            Dialog d = trackInfo(a, title);
            assertEquals(title, text(d, R.id.title_text));
            assertRow(d, R.id.artist_text, null);
            assertRow(d, R.id.shoutcast_text, null);
            assertRow(d, R.id.description_text, item.description);
        }
    }

    /** The screen turns while an asset's tags are read, before its playlist is back: they still show. */
    @Test
    public void turnedWhileReadingAssetTagsShowsThem() throws Exception {
        for (Class<? extends Activity> cls : screens(1, 3)) {
            startTrackInfo(open(cls), cls == Audioplayer_1578333298_37e5d5558c_6d56f18781.class ? "A5 tone" : "A4 tone");
            // Recreated right after the progress dialog appears, while the asset's tags are still
            // being read.
            Activity turned = controller.recreate().get();
            turned.showDialog(3); // Android restores the managed dialog with its state; Robolectric does not
            // The info dialog must open on the new activity, not the old one.
            host.await(() -> shadowOf(turned).getDialogById(2) != null && shadowOf(turned).getDialogById(2).isShowing());
            assertRow(shadowOf(turned).getDialogById(2), R.id.artist_text, "Asset artist");
        }
    }

    @Test
    public void noItemClosesProgressWithToast() throws Exception {
        for (Class<? extends Activity> cls : screens(1, 3)) {
            Activity a = open(cls);
            ShadowToast.reset();
            // Shows the progress dialog without choosing a row, so there is no item to look up. It
            // must close and leave a toast.
            a.showDialog(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            host.run();
            assertNull(cls.getSimpleName(), shadowOf(a).getDialogById(3));
            assertEquals(cls.getSimpleName(), "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void unreadableStatusPageEndsInDialogAndIsNotAskedAgain() throws Exception {
        AtomicInteger notFound = new AtomicInteger();
        AtomicInteger badPage = new AtomicInteger();
        // Two local servers, one that answers 404 and one whose page holds no status figures. Each
        // counts its own /7.html requests.
        String notFoundUrl = "http://127.0.0.1:" + serve(404, "gone", notFound) + "/stream";
        String badPageUrl = "http://127.0.0.1:" + serve(200, "<html><body>no status here</body></html>", badPage) + "/stream";
        for (Class<? extends Activity> cls : screens(1, 3)) {
            // The counters restart for each screen, which must itself fetch each page exactly
            // once.
            notFound.set(0);
            badPage.set(0);
            Activity a = open(cls);
            String title = cls == Audioplayer_1578333298_37e5d5558c_6d56f18781.class ? "Tone radio" : "Remote C4 tone";
            AudioItem item = item(a, title);
            item.type = AudioItem.Type.STREAM;
            for (String url : new String[]{notFoundUrl, badPageUrl}) {
                // A reference comparison, which holds because the loop walks these same two String
                // objects.
                AtomicInteger hits = url == notFoundUrl ? notFound : badPage;
                item.uri = url;
                // Two Track info requests per URL with the hit count still 1: after the first
                // failure, that URL's status page is not requested again, and the dialog still
                // opens with the plain title.
                for (int i = 0; i < 2; i++) {
                    Dialog d = trackInfo(a, title);
                    assertEquals(title, text(d, R.id.title_text));
                    assertRow(d, R.id.shoutcast_text, null);
                    assertEquals(cls.getSimpleName() + " " + url, 1, hits.get());
                }
            }
        }
    }

    // ---- the Tones, Radio and Library screens through their own track info callbacks ----

    @Test
    public void tonesRadioAndLibraryShowInfoThroughTheirOwnCallbacks() throws Exception {
        // The Tones screen reads asset tags but keeps the item title.
        Dialog d = trackInfo(open(AudioplayerActivity.class), "C4 tone");
        assertEquals("C4 tone", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Asset artist");

        Activity radio = open(Audioplayer_1578333029_4362381043_1f68a4842e.class);
        d = trackInfo(radio, "D5 tone");
        assertEquals("D5 tone", text(d, R.id.title_text));
        assertRow(d, R.id.album_text, "Asset album");
        // The Radio screen's Tone radio row is a stream, so the status figures show.
        d = trackInfo(radio, "Tone radio");
        assertTrue(text(d, R.id.shoutcast_text).startsWith("Stream is online"));

        // Library: genre, comment and path rows instead of year and description
        Activity library = open(Audioplayer_1578333568_f1366ccf07_a462fce6a0.class);
        d = trackInfo(library, "D4 tone");
        assertEquals("D4 tone", text(d, R.id.title_text));
        assertRow(d, R.id.artist_text, "Asset artist");
        assertRow(d, R.id.genre_text, "Ambient");
        // path_text shows the asset's file name for an asset row and the full URL for a remote
        // row.
        assertRow(d, R.id.path_text, "tone_d4.ogg");
        assertRow(d, R.id.year_text, null);
        assertRow(d, R.id.description_text, null);
        d = trackInfo(library, "Remote G4 tone");
        assertRow(d, R.id.genre_text, "Drone");
        assertRow(d, R.id.path_text, REMOTE_G4);
    }

    // ---- the info dialog's image ----

    @Test
    public void imageShowsOnlyWhenThePlaylistHasOne() throws Exception {
        // An 8x8 PNG in a temporary folder, served by a second MediaServer on port 0, that is, any
        // free port.
        File folder = Files.createTempDirectory("cover").toFile();
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(folder, "cover.png"));
        MediaServer covers = MediaServer.start(folder, 0);
        try {
            Activity a = open(Audioplayer_1578333298_37e5d5558c_6d56f18781.class);
            Playlist playlist = playlist(a);
            // Sets the image on the screen's own Playlist object, read through reflection.
            playlist.image = covers.getUrl() + "/files/cover.png";
            Dialog d = trackInfo(a, "A5 tone");
            final ImageView view = (ImageView) d.findViewById(R.id.track_image);
            assertEquals(View.VISIBLE, view.getVisibility());
            // The image loads after the dialog appears, so the drawable is awaited.
            host.await(() -> view.getDrawable() != null);

            // the same dialog view, shown again for a playlist without an image
            playlist.image = null;
            // Passing false keeps dialog 2, so the same dialog object comes back and, once
            // prepared again, hides the image view.
            assertSame(d, trackInfo(a, "C6 tone", false));
            assertEquals(View.GONE, view.getVisibility());
        } finally {
            covers.stop();
        }
    }

    // ---- ShoutcastInfoTask rules ----

    @Test
    public void parseKeepsCommasInTheSongTitle() {
        // The text between the body tags is split on commas: the first six fields are numbers
        // (current, status, peak, max, unique, bitrate), and the rest, commas included, is the
        // song title.
        StreamInfo info = ShoutcastInfoTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY> 3,1,5,32,4,128,Artist, Song, Live </body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Song, Live", info.getSongTitle());
        // A trailing comma after six numbers gives an empty title, whereas six fields with no
        // seventh, a non-numeric field or empty input give null.
        assertEquals("", ShoutcastInfoTask.parse("0,0,0,32,0,128,").getSongTitle());
        assertNull(ShoutcastInfoTask.parse("1,1,1,32,1,128"));
        assertNull(ShoutcastInfoTask.parse("<body>one,1,1,32,1,128,Song</body>"));
        assertNull(ShoutcastInfoTask.parse(""));
    }

    @Test
    public void failuresReportTheirCodeThenEmptyInfoOnTheMainThread() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The stream URL's path ends in ;stream.nsv, yet the task still requests /7.html on that
        // server exactly once.
        int good = serve(200, "<html><body>2,1,2,32,2,64,A, B</body></html>", hits);
        List<String> calls = run("http://127.0.0.1:" + good + "/;stream.nsv");
        assertEquals("[info 2 A, B]", calls.toString());
        assertEquals(1, hits.get());

        // Creates a server and stops it at once, leaving a port that refuses connections.
        int closed = serve(200, "", new AtomicInteger());
        servers.remove(servers.size() - 1).stop(0);
        // Each URL with the error code it must report: a 404, a page saying Invalid resource, a
        // refused connection, a non-HTTP scheme and text that is not a URL. Each error must be
        // followed by an empty info.
        String[][] cases = {
                {"http://127.0.0.1:" + serve(404, "no", new AtomicInteger()) + "/stream", "-3"},
                {"http://127.0.0.1:" + serve(200, "<html><body>Invalid resource</body></html>", new AtomicInteger()) + "/", "-1"},
                {"http://127.0.0.1:" + closed + "/stream", "-2"},
                {"rtsp://127.0.0.1/stream", "-3"},
                {"not a url", "-3"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], "[error " + c[0] + " " + c[1] + ", empty]", run(c[0]).toString());
        }
    }

    /** Runs one task; records its callbacks, each checked to come on the main thread. */
    private List<String> run(String url) throws Exception {
        final List<String> calls = new ArrayList<>();
        // Both callbacks assert that they run on the main looper's thread.
        final Thread main = Looper.getMainLooper().getThread();
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.StreamCallback() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                assertTrue(Thread.currentThread() == main);
                // StreamInfo.empty() is compared by identity, so only that very object counts as
                // empty.
                calls.add(info == StreamInfo.empty() ? "empty"
                        : "info " + info.currentListeners + " " + info.getSongTitle());
            }

            @Override
            public void onError(String errorUrl, int code) {
                assertTrue(Thread.currentThread() == main);
                calls.add("error " + errorUrl + " " + code);
            }
        });
        task.execute(url);
        // Waits up to 15 s for the background work. Idling the main looper afterwards runs the
        // callbacks posted to it.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    // ---- helpers ----

    /** An HttpServer answering every request with this status and body; counts /7.html requests. */
    private int serve(final int status, final String body, final AtomicInteger statusPageHits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                statusPageHits.incrementAndGet();
            }
            // The response length is the encoded byte count, so the declared length matches what
            // is written.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    /**
     * Code 1 maps to the Podcast screen and any other code to the Music screen.
     */
    private static List<Class<? extends Activity>> screens(int... codes) {
        List<Class<? extends Activity>> list = new ArrayList<>();
        for (int code : codes) {
            list.add(code == 1 ? Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.class
                    : Audioplayer_1578333298_37e5d5558c_6d56f18781.class);
        }
        return list;
    }

    /** Opens a screen and waits for its playlist (feeds expanded). */
    private Activity open(Class<? extends Activity> cls) throws Exception {
        controller = Robolectric.buildActivity(cls).setup();
        Activity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the adapter has rows and none of them is still of type PODCAST, that is,
        // until feeds have been expanded into their tracks.
        host.await(() -> {
            RecyclerView.Adapter<?> adapter = list.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) {
                return false;
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (((AudioItem) ((PlaylistAdapter) adapter).getItem(i)).type == AudioItem.Type.PODCAST) {
                    return false;
                }
            }
            return true;
        });
        return activity;
    }

    /**
     * The first row with exactly this title, or an AssertionError.
     */
    private static int position(Activity a, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter.getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static AudioItem item(Activity a, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        return (AudioItem) adapter.getItem(position(a, title));
    }

    private static Playlist playlist(Activity a) throws Exception {
        // The field is declared on the Music screen class, so only a Music screen activity can be
        // passed here; any other makes field.get throw.
        Field field = Audioplayer_1578333298_37e5d5558c_6d56f18781.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(a);
    }

    /**
     * Long-press menu of the row, "Track info": the progress dialog shows, then gives way to the
     * info dialog, which is returned.
     */
    private Dialog trackInfo(Activity a, String title) throws Exception {
        return trackInfo(a, title, true);
    }

    private Dialog trackInfo(Activity a, String title, boolean newInfoDialog) throws Exception {
        if (newInfoDialog) {
            a.removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it
        }
        startTrackInfo(a, title);
        // Waits until the latest dialog is a showing AlertDialog, the info dialog replacing the
        // progress one.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's removeDialog only forgets the dialog (Android dismisses it too)
        assertNull(shadowOf(a).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** Long-press menu of the row, "Track info": the progress dialog shows. */
    private void startTrackInfo(Activity a, String title) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        View decor = a.getWindow().getDecorView();
        // Lays out the window at 480x2000, so the row has a view holder to build the menu from.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position(a, title));
        assertNotNull(title, holder);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        holder.itemView.createContextMenu(menu);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            // The entry is picked by its group id, keeping the last match, and its title is
            // checked afterwards.
            if (menu.getItem(i).getGroupId() == 6) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull(entry);
        assertEquals("Track info", entry.getTitle().toString());
        a.onContextItemSelected(entry);
        // The progress dialog must appear at once, before any background result arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The row shows this text, or is hidden when text is null. */
    private static void assertRow(Dialog d, int id, String text) {
        TextView view = (TextView) d.findViewById(id);
        if (text == null) {
            assertEquals(View.GONE, view.getVisibility());
        } else {
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(text, view.getText().toString());
        }
    }
}
