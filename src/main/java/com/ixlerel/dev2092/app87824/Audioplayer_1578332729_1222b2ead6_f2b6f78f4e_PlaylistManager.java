/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService, keyed
 * by the intent action. Each step records a PlaylistManagerStatus both in a field and in private
 * SharedPreferences, so other components can read it through the static readStatus helpers without
 * binding to the service. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A successful load or expand is kept in the static loadedPlaylist, which later
 * EXPAND and SAVE requests read, so a load must come first. CANCEL is acted on in onStartCommand,
 * which flags the running loader and expander.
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

public class Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper needs it, so none can be called before the service
     * is created.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX =
            "com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev2092.app87824.PlaylistManager.extra.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance and is shared by every request in the
     * process; it is replaced only by a successful load or expand, or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String PREFS_NAME =
            "com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager";

    public Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager() {
        super("Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
    }

    /**
     * Returns null when the load fails, is cancelled or the file is too old; the status recorded
     * here tells the caller which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;

                // Accepts when the check is off or the age lies in 0..maxAge. Example: with the
                // one-day default and a file saved two days ago, age exceeds 86400000 and the
                // result is STALE; a timestamp in the future gives a negative age and is also
                // STALE.
                if (maxAgeMillisecs <= 0 || (!(age < 0) && !(age > maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told of the new playlist before the loaded broadcast
                        // goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                } else {
                    updateStatus(PlaylistManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws on a name that is not a
     * constant; persistStatus writes only status.name(), so values written here read back.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                status =
                        PlaylistManagerStatus.valueOf(
                                preferences.getString(PREF_KEY_STATUS,
                                        PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * the loader.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            updateStatus(PlaylistManagerStatus.SAVING);
            // Replacing loader means a CANCEL or onDestroy during the save acts on this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                updateStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is what broadcastError and the not-loaded broadcast send; the preference is what
     * readStatus and the is... helpers see.
     */
    private void updateStatus(PlaylistManagerStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void persistStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is readable as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name, so receivers can tell which step failed; filename and id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Reads the persisted status, not the field, so it works from any Context without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if (PlaylistManagerStatus.EXPANDING == Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.readStatus(context)) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistManagerStatus status =  Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.readStatus(context);
        if (PlaylistManagerStatus.LOADING == status
                || PlaylistManagerStatus.EXPANDING == status) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistManagerStatus status =  Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.readStatus(context);
        if (PlaylistManagerStatus.SAVING == status
                || PlaylistManagerStatus.EXPANDING == status) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so shutdown does not
        // mark that save cancelled.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after loading because a CANCEL on the main thread can arrive at any time
                // during loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result becomes PLAYLIST_NOT_LOADED with the status left by loadPlaylist,
                // such as STALE or NOT_FOUND.
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // sees the new playlist.
                    loadedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                    return;
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistManagerStatus.EXPANDING);

                // Expansion works on whatever a prior load or expand stored; with nothing stored
                // it fails at once.
                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each array comes from a resource id in the intent; a missing extra yields 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;

                // A null filename passes this test, so save can be true; savePlaylist then rejects
                // it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save =  true;
                }

                Playlist newPlaylist = null;

                if (cancelled) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Copies id and title into the expander, and creator, image, annotation
                        // and info below, so the built playlist keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = playlist.creator;
                        expander.image = playlist.image;
                        expander.annotation = playlist.annotation;
                        expander.info = playlist.info;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // The expander may have been cancelled from the main thread during expand.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if (newPlaylist != null) {
                    // Status, AudioService and loadedPlaylist are updated before the broadcast;
                    // the save, when asked for, comes after, so receivers see EXPANDED before
                    // SAVING.
                    updateStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the checks in savePlaylist, so a missing playlist or
                // filename still moves through SAVING to ERROR_SAVING.
                updateStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService runs onHandleIntent on one worker thread in order, while this runs on the main
     * thread as each intent arrives, so CANCEL takes effect during the job in progress instead of
     * waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any expander still running or
                // pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
