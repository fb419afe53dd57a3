/*
 * Loads a playlist from a named file, expands the held playlist from string-array resources, and
 * saves it, all on the IntentService worker thread, reporting each outcome as a local broadcast.
 * Each step records a PlaylistManagerStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isX helpers. The
 * working playlist lives in a static field that load and expand write and expand and save read, so
 * a load or setLoadedPlaylist must come before expand or save. Cancel requests arrive on the main
 * thread through onStartCommand and reach the running work through the volatile flag, loader and
 * expander fields.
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

public class Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager extends IntentService {

    /**
     * Broadcast and action names share this prefix, while extras use EXTRA_PREFIX, which is a
     * different string, so receivers must use these constants rather than rebuild the names.
     */
    public static final String ACTION_PREFIX = "com.ixlerel.dev2092.app87824.Audioplayer_1578333029_4362381043_1f68a4842e.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Key under which the enum name of the current status is stored in the preferences file named
     * by SHARED_PREFS_NAME.
     */
    static final String STATUS = "STATUS";
    static final String EXTRA_PREFIX = "com.ixlerel.dev2092.app87824.PlaylistManager.";
    static final String EXTRA_FILENAME = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String SHARED_PREFS_NAME = "com.ixlerel.dev2092.app87824.Audioplayer_1578333029_4362381043_1f68a4842e.PlaylistManager";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Shared by every instance of the service and by callers of get/setLoadedPlaylist; written on
     * the worker thread after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset, so after a cancel this instance
     * reports every later load or expand as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, kept so a cancel or onDestroy can set its mode to
     * CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    public Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager() {
        super("Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the field, so a status written before the process
     * stopped stays visible until the next updateStatus.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = readStatus(contextWrapper);
        return PlaylistManagerStatus.LOADING == status || PlaylistManagerStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = readStatus(contextWrapper);
        return PlaylistManagerStatus.SAVING == status || PlaylistManagerStatus.EXPANDING == status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistManagerStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.STATUS)) {
            final String name = settings.getString(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.STATUS, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(name);
        }
        return status;
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist; an intent built without this extra gets
     * one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.class);
        intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a load, or a save started while status was not
        // SAVING, is flagged cancelled.
        if (PlaylistManagerStatus.SAVING != this.status) {
            if (null != this.store && (this.store.isLoading() || this.store.isSaving())) {
                this.store.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (null != this.expander && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws; a cancel or failure without an exception writes no status here, leaving LOADING.
     * Example with maxAgeMillisecs 86,400,000: a timestamp 7,200,000 ms old is FRESH and returned;
     * one 90,000,000 ms old is STALE and gives null; a future timestamp gives a negative age and
     * is STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader per call so a cancel always targets the load that is running now.
        this.store = new Playlist.PlaylistLoader();
        try {
            // Taken before reading, so the time spent loading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            this.store.load(this, playlistFileName);
            if (!this.store.isCancelled() && !this.store.hasFailed()) {
                final long age = now - this.store.timestamp;
                if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                    playlist = this.store.getPlaylist(this);
                    this.updateStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    this.updateStatus(PlaylistManagerStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            this.updateStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; a null name is
        // then left out of the error broadcast.
        if (null == playlist || null == fileName || "".equals(fileName)) {
            this.updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.updateStatus(PlaylistManagerStatus.SAVING);
        // Replacing the loader lets a cancel reach the save, while onDestroy leaves it alone
        // because status is SAVING.
        this.store = new Playlist.PlaylistLoader(playlist);
        try {
            this.store.save(this, fileName);
            this.updateStatus(PlaylistManagerStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException saveException) {
            saveException.printStackTrace();
            this.updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (null != fileName) {
            intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME, fileName);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Field and preferences change together; commit writes synchronously, so once this returns
     * readStatus sees the new value.
     */
    private void updateStatus(final PlaylistManagerStatus status) {
        this.status = status;
        this.writeStatus(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistManagerStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            final SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.store) {
                    this.store.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Cancel intents are still queued here, so they also reach onHandleIntent, where they do
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Written before any check so isLoadingOrExpanding is true for the whole load.
                this.updateStatus(PlaylistManagerStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME);
                // Absent extra means the file may be at most one day old.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null == fileName || "".equals(fileName)) {
                    this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel is discarded; an expander cancelled by an earlier request in this
                    // instance also counts.
                    if (this.cancelled || (null != this.store && this.store.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                        this.updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (null != playlist) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getLoadedPlaylist get
                        // the new playlist.
                        Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // The status sent here is NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME, fileName);
                        this.localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion starts from the playlist held statically; with none held it fails with
                // ERROR_EXPANDING and no ids in the broadcast.
                final Playlist inPlaylist = Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist;
                if (null != inPlaylist) {
                    Playlist playlist = null;
                    final String inPlaylistId = inPlaylist.id;
                    // A missing resource extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty name disables saving; a null name with SAVE_AFTER_EXPANDING
                    // set still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before reading resources so a cancel received earlier skips the work
                    // entirely.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inPlaylist.id);
                        return;
                    }
                    else {
                        final Resources res = this.getResources();
                        if (null != res) {
                            // Stored in the field before expand runs so a cancel from
                            // onStartCommand can reach it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
                            // Playlist-level metadata is copied so the expanded playlist keeps the
                            // input's annotation, image, creator and info.
                            this.expander.annotation = inPlaylist.annotation;
                            this.expander.image = inPlaylist.image;
                            this.expander.creator = inPlaylist.creator;
                            this.expander.info = inPlaylist.info;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished after the
                    // cancel is not published.
                    if (null != this.expander && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inPlaylistId);
                    }
                    else if (null != playlist) {
                        this.updateStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is notified but before the broadcast, so
                        // receivers calling getLoadedPlaylist get the expanded playlist.
                        Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcaster.sendBroadcast(broadcastIntent);
                        // Saving follows the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, inPlaylistId);
                    }
                }
                else {
                    this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Set here as well so a null playlist or name still moves through SAVING before
                // savePlaylist writes ERROR_SAVING.
                this.updateStatus(PlaylistManagerStatus.SAVING);
                this.savePlaylist(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
