/*
 * Models a screen's track list with navigation in list order or in a shuffled play order, plus
 * three helpers that build and persist it. Builder makes the playlist from four parallel string
 * arrays on the main thread. PlaylistExpander rebuilds it on a worker thread, replacing each
 * podcast entry with the enclosures of its RSS feed. PlaylistLoader writes and reads it as
 * versioned JSON in app-private files. All three give the same id for one screen, so
 * isSamePlaylist matches them, while contentEquals and hasSameOrder compare the tracks;
 * cancellation goes through volatile fields that the worker polls.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, in list order, with a separate shuffled play order. The item
 * list does not change after the playlist is built; the current index and the play order may.
 * <p>
 * The id is activityClassName + "#" + folder, so it is the same for every playlist built for a
 * screen (from resources, expanded or loaded), and an expanded playlist gets its folder and
 * class name back from it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";
    private static final char ID_SEPARATOR = '#';
    /**
     * One generator shared by every shuffle.
     */
    private static final Random RANDOM = new Random();

    public final String id;
    public String title;
    public String folder;
    public String activityClassName;
    public String creator;
    public String image;
    public String annotation;
    public String info;
    /**
     * When the content was built (from resources or by expanding), in epoch ms. Saving keeps it.
     */
    public long timestamp;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy made in the constructor, so later changes to the caller's list do not
     * reach it.
     */
    private final List<AudioItem> items;
    /**
     * The play order in SHUFFLE mode: order[k] is the index of the k-th track to play.
     */
    private volatile int[] order;
    /**
     * Starts at -1. Only valid indexes are ever assigned, so it never returns to -1 once a track
     * is current.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Every new playlist gets a random play order at once, so order always has one entry per
        // item, even in SEQUENTIAL mode; fromJson may replace it afterwards.
        shuffle();
    }

    /**
     * True when the track types hold a podcast entry, which only PlaylistExpander can fill in.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the types array is read, and one entry that parses to PODCAST is enough.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public static void trace() {
        Log.d(TAG, "comparing the service playlist with a new playlist");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        // Example: with 3 items, getItem(3) and getItem(-1) both give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index is ignored.
     */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(-1) leaves the current track as it is, so this cannot clear
        // it.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, not by reference, and the first match wins when a track appears
            // twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is then -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public void previous() {
        int count = items.size();
        if (count > 0) {
            // Example in SEQUENTIAL order with 3 items: from index 0 the position is -1, which
            // wraps to 2. With no current track playPosition is -1 and the position -2, which also
            // wraps to the last track.
            int position = playPosition() - 1;
            currentIndex = indexAt(position < 0 ? count - 1 : position);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended (AUTOMATIC) is repeated under
     * ONE_TRACK, and after the last track the list starts again only under ALL_TRACKS; a MANUAL
     * step always moves and wraps. Returns false when there is no track to go to.
     */
    public boolean next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // The index must be valid, so with no current track ONE_TRACK does not hold and the step
        // below is taken.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 items in SEQUENTIAL order at index 2: position 3 is past the end, so
        // AUTOMATIC under OFF returns false and keeps index 2, while MANUAL or ALL_TRACKS goes to
        // 0. With no current track the step goes to position 0, the first track in play order.
        int position = playPosition() + 1;
        if (position >= count) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int playPosition() {
        int index = currentIndex;
        // In SEQUENTIAL mode the list index is the play position. In SHUFFLE mode the position is
        // found by searching order, and it is -1 when the index is absent.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // order is read once into a local, so a concurrent shuffle() cannot swap the array in the
        // middle of the search.
        int[] playOrder = order;
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Precondition: position lies in 0..size-1, and previous and next only pass such values.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Makes a new random play order. The list order stays as it is.
     */
    public void shuffle() {
        // Inside-out shuffle: step i puts i at a random slot j in 0..i and moves the old value of
        // that slot to the end. Example with 3 items and draws j=0, 0, 1: [0], then [1,0], then
        // [1,2,0].
        int[] playOrder = new int[items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            int j = RANDOM.nextInt(i + 1);
            playOrder[i] = playOrder[j];
            playOrder[j] = i;
        }
        // The finished array is published in one write, so readers see either the old order or the
        // whole new one.
        order = playOrder;
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Both order arrays are compared whatever the shuffle mode, so two SEQUENTIAL playlists
        // with the same items can still differ here.
        int[] playOrder = order;
        int[] otherOrder = other.order;
        for (int k = 0; k < playOrder.length; k++) {
            if (!items.get(playOrder[k]).isSameAs(other.items.get(otherOrder[k]))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, and a playlist with a null id never matches, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same list order.
     */
    public boolean contentEquals(Playlist other) {
        // Tracks are compared in list order, so the play order and the current index play no part.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String makeId(String activityClassName, String folder) {
        // Null parts become empty, so a null folder gives an id ending in the separator, such as
        // "a.B#".
        return (activityClassName != null ? activityClassName : "") + ID_SEPARATOR
                + (folder != null ? folder : "");
    }

    private static String at(String[] values, int index) {
        // A shorter array gives "" for its missing entries instead of throwing, so titles,
        // descriptions and types may have fewer entries than files.
        return values != null && index < values.length ? values[index] : "";
    }

    private static String orIfEmpty(String value, String other) {
        // The first non-empty value wins; parseFeed relies on this, so a value already set is
        // never overwritten by a later tag or feed.
        return value != null && value.length() > 0 ? value : other;
    }

    /**
     * Builds a screen's playlist on the main thread: with fromResources it holds the tracks of the
     * four arrays, without it it is the empty seed that PlaylistManager expands.
     */
    public static class Builder {
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One item for each entry of the parallel arrays, with no fetching.
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The files array sets the item count, and each item takes the entry at the same index
            // of the other arrays.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(trackTypes, i))));
            }
            return this;
        }

        public Playlist build() {
            // The title is left null. The id comes from activityClassName and folder, which must
            // be set before build() for it to match expanded or loaded playlists.
            Playlist playlist = new Playlist(makeId(activityClassName, folder), null, items);
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist on PlaylistManager's worker thread: each podcast entry becomes
     * the enclosures of its RSS feed, fetched over HTTP. cancel() may come from any thread.
     */
    public static class PlaylistExpander {
        /**
         * Applied to each connect and each read separately, not to the whole fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String creator;
        public String image;
        public String annotation;
        public String info;

        private final String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until expand() starts, and running is true only while expand() loops.
         * All three flags are volatile so other threads can poll them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            pending = false;
            running = true;
            // cancelled is checked before each entry, so a cancel stops the expansion between
            // entries; a feed that is already being read finishes first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i));
                if (type == AudioItem.Type.PODCAST) {
                    // A feed that fails or has no enclosures adds nothing, so its podcast entry
                    // simply disappears from the list.
                    items.addAll(readFeed(files[i]));
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            running = false;
            return this;
        }

        /**
         * Null when cancelled or when no track was found.
         */
        public Playlist build() {
            if (cancelled || items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            // The id is split at its first separator, so the class name never contains one while
            // the folder keeps any later ones. An id without a separator leaves both fields null.
            int separator = id != null ? id.indexOf(ID_SEPARATOR) : -1;
            if (separator >= 0) {
                playlist.activityClassName = id.substring(0, separator);
                playlist.folder = id.substring(separator + 1);
            }
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The feed's items, one remote item per enclosure; none when the feed cannot be read.
         */
        private List<AudioItem> readFeed(String url) {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 gives an empty list without logging.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(in, null);
                        parseFeed(parser, found);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Cannot read feed " + url, e);
                // Items parsed before the error are discarded, so a feed contributes all its
                // enclosures or none.
                found.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return found;
        }

        /**
         * Channel title, author, image, description and link fill the fields still empty.
         */
        private void parseFeed(XmlPullParser parser, List<AudioItem> found)
                throws IOException, XmlPullParserException {
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            List<String> enclosures = new ArrayList<>();
            // inItem and inImage track which element the parser is in, and a tag's meaning depends
            // on them in the order checked. A title inside an item names the episode, while a
            // title inside the channel image is ignored.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = localName(parser.getName());
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        // Each item starts with a fresh title, description and enclosure list, so
                        // nothing from the previous item carries over.
                        enclosures.clear();
                    } else if (inItem) {
                        if ("enclosure".equals(name)) {
                            String enclosureUrl = parser.getAttributeValue(null, "url");
                            if (enclosureUrl != null) {
                                enclosures.add(enclosureUrl);
                            }
                        } else if ("title".equals(name)) {
                            // nextText() consumes the element through its end tag, so no END_TAG
                            // for a title or description reaches the loop.
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        }
                    } else if ("image".equals(name)) {
                        // <itunes:image href="…"/> or <image><url>…</url></image>
                        String href = parser.getAttributeValue(null, "href");
                        // The href form sets the image directly; otherwise the image's url child
                        // is awaited.
                        if (href != null) {
                            image = orIfEmpty(image, href);
                        } else {
                            inImage = true;
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            image = orIfEmpty(image, parser.nextText());
                        }
                    } else if ("title".equals(name)) {
                        title = orIfEmpty(title, parser.nextText());
                    } else if ("author".equals(name) || "managingEditor".equals(name)) {
                        creator = orIfEmpty(creator, parser.nextText());
                    } else if ("description".equals(name)) {
                        annotation = orIfEmpty(annotation, parser.nextText());
                    } else if ("link".equals(name) && parser.getAttributeValue(null, "href") == null) {
                        // Reached only for a link without an href attribute, such as an Atom link,
                        // so only a text link fills info.
                        info = orIfEmpty(info, parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = localName(parser.getName());
                    if ("item".equals(name)) {
                        // Each enclosure becomes its own REMOTE item sharing the item's title and
                        // description, and an item with no enclosure adds nothing.
                        for (String enclosureUrl : enclosures) {
                            found.add(new AudioItem(enclosureUrl, itemTitle, itemDescription,
                                    AudioItem.Type.REMOTE));
                        }
                        inItem = false;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        private static String localName(String name) {
            // Drops any namespace prefix: "itunes:image" gives "image", and a name without a colon
            // is kept whole since indexOf gives -1.
            return name.substring(name.indexOf(':') + 1);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. load and save run on
     * PlaylistManager's worker thread; the manager cancels by setting mode to CANCELLED from the
     * main thread, and the loader never overwrites that.
     */
    public static class PlaylistLoader {
        /**
         * load refuses any file whose version field differs.
         */
        private static final int VERSION = 1;

        public enum LoadMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because the main thread sets CANCELLED while the worker reads and writes it.
         */
        public volatile LoadMode mode = LoadMode.IDLE;
        /**
         * The loaded playlist's build time.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        private void setMode(LoadMode newMode) {
            // For example, a save() cancelled while writing still ends with mode CANCELLED, not
            // SAVED.
            if (mode != LoadMode.CANCELLED) {
                mode = newMode;
            }
        }

        /**
         * A missing file throws FileNotFoundException, a read error IOException. Content that is
         * not a playlist of this version leaves hasFailed() true.
         */
        public void load(Context context, String fileName) throws IOException {
            setMode(LoadMode.LOADING);
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            }
            // A cancel during the read stops here, leaving mode CANCELLED and the previous
            // playlist field unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing version gives 0 from optInt, which also fails the check.
                if (json.optInt("version") != VERSION) {
                    setMode(LoadMode.FAILED);
                    return;
                }
                playlist = fromJson(json);
                timestamp = playlist.timestamp;
                setMode(LoadMode.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Bad playlist file " + fileName, e);
                setMode(LoadMode.FAILED);
            }
        }

        /**
         * The loaded playlist, or the one given to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes a temporary file and renames it, so the file is replaced whole or not at all.
         */
        public void save(Context context, String fileName) throws IOException {
            setMode(LoadMode.SAVING);
            byte[] data;
            try {
                // Serialising comes first, so a JSON error throws before any file is touched.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            String tempName = fileName + ".tmp";
            File tempFile = context.getFileStreamPath(tempName);
            boolean saved = false;
            try {
                try (FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                    out.write(data);
                    // sync forces the bytes to storage before the rename, so the renamed file
                    // holds all the written data.
                    out.getFD().sync();
                }
                // When the rename fails, the old file is kept, the temp file is deleted in finally
                // and an IOException follows.
                saved = tempFile.renameTo(context.getFileStreamPath(fileName));
            } finally {
                if (!saved) {
                    tempFile.delete();
                }
            }
            if (!saved) {
                throw new IOException("Cannot replace " + fileName);
            }
            setMode(LoadMode.SAVED);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", VERSION);
            // A timestamp of 0 is saved as the current time.
            json.put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("creator", playlist.creator);
            json.put("image", playlist.image);
            json.put("annotation", playlist.annotation);
            json.put("info", playlist.info);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray playOrder = new JSONArray();
            // The play order is saved even in SEQUENTIAL mode, so a later switch to SHUFFLE after
            // loading keeps it.
            for (int index : playlist.order) {
                playOrder.put(index);
            }
            json.put("playOrder", playOrder);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", item.type.name());
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray itemsJson = json.getJSONArray("items");
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                // The uri and type are required and throw when missing, while the text fields fall
                // back to null.
                AudioItem item = new AudioItem(itemJson.getString("uri"),
                        itemJson.optString("title", null), itemJson.optString("description", null),
                        AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            // The constructor shuffles, so a fresh random order exists before the saved one is
            // applied.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
            playlist.timestamp = json.getLong("timestamp");
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.creator = json.optString("creator", null);
            playlist.image = json.optString("image", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.info = json.optString("info", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray playOrder = json.getJSONArray("playOrder");
            // The saved play order is used only when its length matches the item count; otherwise
            // the constructor's fresh order stays.
            if (playOrder.length() == items.size()) {
                int[] order = new int[items.size()];
                for (int k = 0; k < order.length; k++) {
                    order[k] = playOrder.getInt(k);
                }
                playlist.order = order;
            }
            // setCurrentIndex ignores an out-of-range saved index, so such a file loads with no
            // current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
