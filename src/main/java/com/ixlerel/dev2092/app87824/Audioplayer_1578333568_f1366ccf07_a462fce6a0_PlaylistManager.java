/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * step records its progress in the status field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is… helpers. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE read, so an expand or save needs an earlier successful load or a setLoadedPlaylist
 * call. A cancel request is acted on in onStartCommand on the main thread, because queued intents
 * reach onHandleIntent one at a time.
 */
package com.ixlerel.dev2092.app87824;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager extends IntentService {
    /**
     * Broadcast action names are built from this prefix too, and getActionPrefix exposes it so
     * receivers can match the whole family of actions and broadcasts.
     */
    private final static String ACTION_PREFIX = "com.ixlerel.dev2092.app87824.Audioplayer_1578333568_f1366ccf07_a462fce6a0.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Status is stored in this preferences file and not only in the field, so readStatus can
     * answer from any ContextWrapper without a reference to the service instance.
     */
    private final static String SHARED_PREF_FILE_NAME = "com.ixlerel.dev2092.app87824.Audioplayer_1578333568_f1366ccf07_a462fce6a0.PlaylistManager";

    private final static String SHARED_PREF_KEY_STATUS = "STATUS";

    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private final static String EXTRA_PREFIX = "com.ixlerel.dev2092.app87824.PlaylistManager.extra.";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 turns the staleness check off, as createLoadIntent does; a load intent without
     * this extra gets one day in onHandleIntent.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError and the not-loaded broadcast report its current name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only when an ACTION_CANCEL arrives; it is checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so the value is visible through getLoadedPlaylist and setLoadedPlaylist without a
     * service instance; it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager() {
        super("Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error; every case
     * except cancel and loader failure sets a status. Example with a one-day maximum (86,400,000
     * ms): a file stamped 25 hours ago has an age of 90,000,000 ms and is reported STALE, and so
     * is a timestamp in the future (negative age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before reading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            long fileAgeMillis = now - loader.timestamp;
            // a non-positive maximum age accepts files of any age
            if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistManagerStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
            // The audio service receives the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Max age 0 makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a
     * PlaylistManagerStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(SHARED_PREF_KEY_STATUS)) {
                String statusName = pref.getString(SHARED_PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name());
                status = PlaylistManagerStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it reflects the last setStatus call even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Lets a caller provide the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
     * without loading it from a file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled, so a save can finish; loads
        // and expansions are cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents reach onStartCommand on the main thread before they are queued, so a cancel
        // takes effect at once instead of waiting behind the intent it should stop. The cancel
        // intent is still passed to super, queued, and ignored later in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets a one-day maximum age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A result is reported only if no cancel flag was raised on the service, the
                // loader or the expander; otherwise the outcome becomes CANCELLED_LOADING and an
                // error broadcast, even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getLoadedPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader itself failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Takes a local copy of the static field, so a setLoadedPlaylist call during the
                // expansion does not change which playlist is expanded.
                final Playlist currentPlaylist = Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // A missing extra yields 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is assigned to the field before the expansion starts, so a
                        // cancel arriving on the main thread can reach it; it receives id and
                        // title, and the remaining metadata is copied next.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = currentPlaylist.creator;
                        expander.image = currentPlaylist.image;
                        expander.annotation = currentPlaylist.annotation;
                        expander.info = currentPlaylist.info;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that reached the expander during expand() turns the result into
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is set before the broadcast goes out, so receivers that
                        // call getLoadedPlaylist get the expanded playlist.
                        Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        // Uses the id captured before expanding, because expandedPlaylist is null
                        // on this path.
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current static playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist currentPlaylist = Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the loader field with a saving loader, so onDestroy sees status SAVING and leaves
     * it alone. Success gives SAVED and a saved broadcast; a null or empty filename or an
     * IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Must run before broadcastError, which reports the status field's current value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns; this is on the worker thread, so the main thread
                // is not blocked.
                edit.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Holds the last loaded or expanded playlist, or the one given to setLoadedPlaylist; null
     * before any of these.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }
}
