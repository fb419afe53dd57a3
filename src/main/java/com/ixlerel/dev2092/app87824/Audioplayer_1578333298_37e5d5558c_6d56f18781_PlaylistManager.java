/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers pick the operation with the intent action,
 * and extras carry the file name, a maximum age and the resource array ids used for expanding. The
 * last playlist loaded or expanded is held in a static field that receivers read through
 * getLoadedPlaylist once the broadcast arrives. Expand and save both act on that field. Each
 * operation records a PlaylistManagerStatus both in a volatile field and in private shared
 * preferences, so static helpers can query progress from any ContextWrapper. A cancel intent is
 * handled on the main thread in onStartCommand, which flags the loader and expander that the
 * worker thread checks.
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

/**********************************************
============>  P L A Y L I S T   M A N A G E R  <===========
 *********************************************

Background service that performs the various playlist related operations:
load, expand, save and cancel.
===================================
= STATUS
===================================

The status of the service is kept in the shared preferences and can be read with:
PlaylistManagerStatus status = Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.readStatus(contextWrapper);

*/

public class Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager extends IntentService {

    /**
     * IntentService requires a no-argument constructor; the string passed names its worker thread.
     */
    public Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager() {
        super("Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager");
    }

    /**
     * Prefix shared by the actions and broadcast names. It ends in a dot so suffixes join
     * directly, and getActionPrefix exposes it so callers can match these actions.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev2092.app87824.Audioplayer_1578333298_37e5d5558c_6d56f18781.PlaylistManager.";

    /** Action to load a playlist. **/
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /** Action to expand a previously loaded playlist. **/
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /** Action to save the currently active playlist. **/
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /** Action to cancel any running request. **/
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "com.ixlerel.dev2092.app87824.PlaylistManager.extra.";

    /**
     * Package-private keys for intent extras. The filename and playlist id keys are both read from
     * requests and written into result broadcasts.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    /**
     * Read as a long on load. The four resource id keys below are read with getIntExtra,
     * defaulting to 0, during expansion.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    /**
     * Carries status.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Every result broadcast uses a name under this prefix and carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; a later successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and the expander are created on the worker thread but read by onStartCommand and
     * onDestroy on the main thread, hence volatile. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread. Load checks it after loading, and expand checks
     * it before starting.
     */
    private volatile boolean cancelled;

    /**
     * ACTION_BASE ends with a dot, and that trailing dot is its last one, so the substring only
     * drops that final character.
     */
    private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.lastIndexOf('.'));
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Builds a load intent for startService. A max age of 0 makes loadPlaylist accept the file at
     * any age, while an intent lacking this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * new enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so time spent reading does not count toward the
            // file age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileAgeMs = now - loader.timestamp;
                // With maxAgeMs 86400000 (one day), a file stamped 2 hours ago gives fileAgeMs
                // 7200000 and is FRESH, and one stamped 30 hours ago is STALE. A timestamp in the
                // future gives a negative age and is also STALE, while maxAgeMs of 0 or less skips
                // the check.
                if (maxAgeMs <= 0L || (fileAgeMs >= 0 && fileAgeMs <= maxAgeMs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Instance copy of the latest status, used for broadcast extras and in onDestroy. It starts as
     * UNKNOWN in each new service instance, while the persisted value may still hold an earlier
     * status.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing is stored; otherwise it converts the stored name back with
     * valueOf, so the stored string must match a constant name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusName = prefs.getString(PREFS_KEY_STATUS, status.name());
                status = PlaylistManagerStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit applies the change before returning, so a receiver calling readStatus
                // after the following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step. Status is assigned only through this method.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * These static checks read the persisted status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Lets other components replace the playlist that expand and save operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return  currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result from onHandleIntent goes out through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService passes each intent through onStartCommand on the main thread before
        // queueing it, so a cancel takes effect at once, even while onHandleIntent is busy with an
        // earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag, stop the loader and the expander (if they are instantiated) and stop the service
                cancelled = true;

                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels whatever is still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status, whenever it is pending
        // or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so load, expand and save
     * never overlap. Each branch ends by broadcasting a result or an error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day; createLoadIntent always supplies
                // 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Null or empty names never reach the loader. For a null name, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // The playlist loading has probably been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    final Intent resultIntent;
                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers
                        // calling getLoadedPlaylist see the new one.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever status loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Works on a local snapshot, so a later setLoadedPlaylist call cannot change the
                // playlist while it is being expanded.
                final Playlist currentPlaylist = Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Callers must supply all four array ids. A missing one defaults to 0, which
                    // is not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check and
                    // then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Don't start expanding if a cancellation request has been received.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the snapshot's id and title, and info,
                            // creator, image and annotation are copied across below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.info = currentPlaylist.info;
                            expander.creator = currentPlaylist.creator;
                            expander.image = currentPlaylist.image;
                            expander.annotation = currentPlaylist.annotation;
                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // If cancellation was ordered while expanding, report it instead of the result
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sendBroadcast so that receivers calling getLoadedPlaylist
                        // get the expanded playlist.
                        Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.currentPlaylist = newPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);

                        // Saving runs in this same handler after the EXPANDED broadcast, so the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the worker. A null
                // playlist or a null or empty filename is reported as ERROR_SAVING.
                final Playlist currentPlaylist = Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sends the current status field as EXTRA_STATUS. The filename and playlist id are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sets SAVED and broadcasts only after loader.save returns. A null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null  && !"".equals(filename)) {
                setStatus(PlaylistManagerStatus.SAVING);
                try {
                    // Replaces the loader field with a saving loader, so a cancel intent during
                    // the save flags this one. onDestroy skips it while the status is SAVING.
                    loader = new Playlist.PlaylistLoader(playlist);
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistManagerStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
}
