/*
 * Keeps one in-memory audio cache map for the currently selected cache file and delegates
 * downloading, saving, loading and cross-file updates to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive either as start-command actions
 * or as direct calls through the bound interface, and each result comes back as a local broadcast
 * to one of four inner receivers registered in onCreate. Those receivers update item states, the
 * pendingUris set and the activeTransfers counter, and then send this service's own AudioCache
 * broadcasts. When the counter reaches zero, the map is saved if it changed and foreground mode
 * ends. A static registry maps file names to cache maps so that a map survives switches between
 * files and service instances, while savingFileName and loadingFileName stop the same file from
 * being saved or loaded twice at once.
 */
package com.ixlerel.dev2092.app87824;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public final AudioCacheInterface methods directly on this instance, so
 * those calls, the broadcast receivers and the map listeners all read and write the same fields
 * below.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Used both to receive results from the helper services and to send this service's broadcasts;
     * only receivers in the same process see either.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver means it is not registered: onCreate registers only null ones, and onDestroy
     * unregisters each one and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file that cacheMap belongs to, or empty when none is chosen. It is the
     * fallback file name for SAVE_CACHE and LOAD_CACHE, and downloads carry it so receivers can
     * tell whether a result belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is running, or empty. startSaver refuses to start a second save
     * of the same name, and only a saver result with this exact name is handled.
     */
    private String savingFileName;
    /**
     * Name of the file whose non-merge load is running, or empty. startLoader refuses to reload
     * the same name, and cancel and error results are matched against it.
     */
    private String loadingFileName;
    /**
     * When non-empty, a finished, cancelled or failed save starts loading this file and then
     * clears it; startLoader clears it when it loads the same name directly.
     */
    private String pendingFileName = "";

    /**
     * Change and save times come from System.currentTimeMillis, so they are milliseconds that can
     * be compared with each other.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Null before onCreate and after onDestroy, and every accessor below then returns a neutral
     * default. While the receivers are registered it is never null, because onCreate assigns it
     * before registering them and onDestroy unregisters them before clearing it.
     */
    private AudioCacheMap cacheMap;

    /**
     * Static, so it is shared by every instance of the service and outlives each one. It is
     * created lazily in registerCacheMap and is only read through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Built once and reused, so progress updates change the same builder and the foreground
     * notification is updated in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Number of downloads this service is in foreground for. showForeground raises it, and
     * completion, cancel and error results lower it and clamp it at zero.
     */
    private int activeTransfers;

    /**
     * Keys with a download in flight. The set is created on first add and set back to null
     * whenever it becomes empty, so null means nothing is pending.
     */
    private Set<String> pendingUris;

    /**
     * Optional extra listener that, when non-null, is told about each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener statusListener;
            
    /**
     * lastChangeTime is set by the status listener and after a load or merge. lastSaveTime is set
     * only when the saver reports SAVED for the file being saved, to the time that save started.
     * Example: a change at 1000 ms and a save at 1500 ms gives false; a further change at 1700 ms
     * gives true.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no unsaved changes until something sets
        // lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every queued download calls this. All calls use the same notification id, so the one
     * notification is replaced rather than stacked, while the counter records how many transfers
     * are holding foreground.
     */
    private void showForeground(Notification notification) {
        activeTransfers++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is built around this service on every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one used in getNotificationBuilder, or the download
            // notification would not find its channel.
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW makes the channel silent, and these settings also hide it from the
            // lock screen and turn off the badge, lights and vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map is created if there is no map yet or if the field holds the shared EMPTY_MAP
        // sentinel. The new map is not put in the static registry here; that happens on the first
        // save or switch.
        boolean createCacheMap = false;

        if (cacheMap == null) {
            createCacheMap = true;
        }
        else if (cacheMap == AudioCacheMap.EMPTY_MAP) {
            createCacheMap = true;
        }

        if (createCacheMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }

        // Every map this service uses gets mapStatusListener, so its status changes update
        // lastChangeTime and are rebroadcast.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is guarded by its null check so that it is never registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.ERROR");
            // Every broadcast that this service sends also adds CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The saving and loading markers are reset only when their receiver is registered,
            // because a result can only be matched while that receiver exists.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, and savingFileName is cleared before saveIfChanged
        // runs. As a result, that final save is not refused as a duplicate, but its SAVED reply
        // will not reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Only starts a save of currentFileName if the map changed since its last successful save;
        // an empty currentFileName makes startSaver do nothing.
        saveIfChanged();

        // The map may live on in the static registry, so its listeners are detached here to stop
        // it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour runs here; nothing is released.
        super.onLowMemory();
    }

    /**
     @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action string. Returning START_NOT_STICKY below means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        // START only brings the service up, so that later binds or commands find it running.
        if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.SAVE_CACHE")) {
            // saves the current cache to disk
            String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With the flag
            // set, the save happens only when hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }

        else if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.LOAD_CACHE")) {
            // loads the specified cache map
            String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
            // The same fallback applies here; startLoader then ignores an empty name or a name
            // that is already loading.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }

        else if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.DOWNLOAD")) {
            // initiates a file download

            String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
            // OVERWRITE only skips the already-cached check in download, and the AUTOPLAY_INTENT
            // may be absent, giving null.
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT");
            // The result of download is dropped here; its outcome is reported through broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.ixlerel.dev2092.app87824.AudioCache.action.DELETE")) {
            // initiates file deletion

            String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
            // The boolean result of deleteCachedFile is dropped; the outcome is reported by the
            // DELETED or ERROR broadcast from the delete callback.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start or bind arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the default behaviour runs; removing the task does not trigger a save.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // With no map, which happens after onDestroy, the accessors return neutral values:
        // CacheItem.empty(), false, or an empty string.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String key) {
        // This is a plain download with no overwrite and no autoplay; its return value follows
        // download's rules.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // A cancel is sent only when the item's status is QUEUED or DOWNLOADING; items in any
        // other state, or missing keys, are ignored. The downloader answers with a CANCELLED
        // broadcast, which FileDownloaderReceiver turns into the CANCELLED state and the transfer
        // bookkeeping.
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {

                // determine if download actually in progress
                CacheItem.CacheState cacheState = cacheMap.getStatus(key);
                if (cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    // Explicit intent: the action names the CANCEL operation, and the class
                    // restricts delivery to FileDownloader.
                    Intent fileDownloaderIntent = new Intent("com.ixlerel.dev2092.app87824.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", key);
                    fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TIMESTAMP", System.currentTimeMillis());
                    fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(fileDownloaderIntent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the key is cached, before the asynchronous delete finishes and even
     * when the stored path is empty. It returns false if there is no map, the key is empty, the
     * key is not cached, or DownloadPolicy currently disallows downloads, since deletion is gated
     * by the same check.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {

                if (!DownloadPolicy.isDownloadAllowed()) {
                    return false;
                }

                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        // If the file exists, it is deleted in the background, and the callback
                        // either resets the item or broadcasts an error. If the file is already
                        // gone, the item is reset straight away without any DELETED broadcast.
                        if (new File(path).exists()) {

                            // asynchronously delete file
                            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // After a successful delete the item stays in the map,
                                        // marked incomplete and READY, so it can be downloaded
                                        // again.
                                        cacheMap.setComplete(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        // The error broadcast carries the key in FILE and a
                                        // localized message that includes the path.
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cacheMap.setComplete(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    // Also reached when the stored path is empty, in which case nothing is deleted
                    // and the item state is left as it was.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override
    public final String getFilePath(String key) {
        // Returns an empty string rather than null when there is no map.
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";

    }

    @Override
    public final String getItemTag(String key) {
        if (cacheMap != null) {
            return cacheMap.getTag(key);
        }

        return "";
    }

    @Override
    public final void setItemPriority(String key, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(key, priority);
        }
    }

    @Override
    public final void setItemPriorityAndStatus(String key, int priority, CacheItem.CacheState status) {
        if (cacheMap != null) {
            // The priority and the status are applied in one map call instead of two separate
            // setter calls.
            cacheMap.setPriorityAndStatus(key, priority, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        // Status changes go through the map, whose statusListener is mapStatusListener whenever
        // this service attached it.
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemComplete(String key, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setComplete(key, complete);
        }
    }

    /**
     * @param ms the saved playback position of key in milliseconds
     */
    public final void setPlaybackPosition(String key, int ms) {
        // Ignored while no map exists.
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, ms);
        }
    }

    /**
     * Each of these helpers sends an in-process broadcast with CATEGORY_DEFAULT; only the action
     * and extras differ.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The plain error puts an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage below
     * fills in both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is recorded as cached and its file exists
     * on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks whether a file is already cached and if not, queues its download
     * @param uri String
     * @param overwrite boolean - download even if the file is already cached
     * @param autoplay boolean
     * @param autoplayIntent PendingIntent
     * @return boolean - true if the file is pending, already cached or queued
     */

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already in flight returns true before any other check, even when cacheMap
        // is null or overwrite is requested, so it is never queued twice.
        if (isPending(uri)) {
            return true; // already in the queue
        }

        if (cacheMap != null) {
            // An empty or null URI only returns false when a map exists; without a map, the final
            // return false covers it.
            if (uri == null || uri.length() == 0) {
                return false;
            }

            // Without overwrite, an item that is recorded as cached is re-downloaded only if its
            // file is missing on disk. For example, a key whose file was removed outside the
            // service falls through and is queued again.
            if (!overwrite) {

                // check if this file is already cached

                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getFilePath(uri);

                    if (new File(path).exists()) { // already downloaded
                        // Setting the status goes through the map's status listener, which also
                        // counts as a change for hasUnsavedChanges.
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true; // already downloaded
                    }
                }
            }

            // The policy check comes after the cache check, so an item that is already cached is
            // still reported as available while downloads are disallowed.
            if (!DownloadPolicy.isDownloadAllowed()) {
                return false; // cannot download file
            }

            // The shared builder is reused with its text cleared, so a file name left over from an
            // earlier progress update is not shown. Foreground starts before the downloader is
            // started.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each increment made here is expected to be matched by one decrement in a DOWNLOADED,
            // CANCELLED or ERROR handler.
            showForeground(notification);

            // begin download

            cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

            // The result of mkdirs is not checked; an existing directory returns false and is
            // fine.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();

            // The temporary path becomes the item's stored path, and TO_PATH is read back from the
            // map after setPath.
            String finalPath = cacheMap.getTempPath(uri);
            cacheMap.setPath(uri, finalPath);

            Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", uri);
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH", cacheMap.getFilePath(uri));
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.ACCEPT_HEADER", "audio/*");
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", autoplay);
            // This tags the download with the file that is current now. If the user switches files
            // before it finishes, the receiver sees the mismatch and passes the result to
            // AudioCacheUpdater for the original file.
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUDIO_CACHE_FILENAME", currentFileName);
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite argument only decides whether the cache check above is skipped; the
            // downloader itself always receives false.
            fileDownloaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.OVERWRITE", false);
            // This lists the response MIME types the downloader is told not to accept, here only
            // text/html.
            ArrayList<String> unacceptableMime = new ArrayList<>();
            unacceptableMime.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.ixlerel.dev2092.app87824.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
            // After the downloader is started, the key is added to pendingUris, so later calls for
            // it return true early.
            startService(fileDownloaderIntent);

            // add to the pending list

            addPendingUri(uri);

            return true;
        }

        return false;

    }

    final boolean isPending(String uri) {
        // Safe with a null set or a null URI; both give false.
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            // Created on first use. The receivers set the field back to null when it empties.
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }


    /**
     * Registers the cache map under the file name and starts saving it to disk
     */

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Nothing happens for an empty name, a null map, or a name whose save is already running.
        // A different file can still be saved while another save runs, but savingFileName then
        // tracks only the newest one.
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map itself is published in the
            // static registry under that name first.
            registerCacheMap(fileName, cacheMap);

            saverIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded before the saver starts. The SAVED handler copies it into lastSaveTime, so
            // changes made during the save still count as unsaved.
            saveStartTime = System.currentTimeMillis();

            // On API 26 and later, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The save always targets currentFileName; while that is empty, startSaver does
            // nothing and the changes stay unsaved.
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Initializes local variables, checks if the cachemap is currently
     * available, and if not, attempts to load it
     */

    private void switchFile(String fileName, boolean mergePrevious) {
        // The local variable cacheMap shadows the field; this.cacheMap is the field, and
        // previousCacheMap holds its value on entry.
        AudioCacheMap previousCacheMap = cacheMap;

        AudioCacheMap cacheMap = getCacheMap(fileName);
        // If the file has no registered map, an empty map is created, registered under the name
        // right away, and a load is requested. The previous map is not merged on this path. When
        // the LOADED reply for the current file arrives, switchFile runs again and finds whatever
        // map is then registered under that name.
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            this.cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, this.cacheMap);

            startLoader(fileName);
        }
        else {

            // The registered map may have been detached by an earlier onDestroy, so both listeners
            // are reattached before it is used.
            cacheMap.evictionListener = evictionListener;
            cacheMap.statusListener = mapStatusListener;

            if (mergePrevious) {
                // A merge needs two distinct maps. The registered map absorbs the previous one,
                // which matters when the previous map held items gathered while no file was
                // chosen.
                if (previousCacheMap != null && cacheMap != previousCacheMap) {
                    cacheMap.mergeFrom(previousCacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        // currentFileName is updated on both paths, including before the requested load has
        // answered.
        currentFileName = fileName;

    }

    /**
     * The map calls this when it removes an item's file, for example on eviction, and the outcome
     * is reported as DELETED or as ERROR with a localized message.
     */
    private final AudioCacheMap.FileDeleteListener evictionListener
            = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {

            if (success) {

                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attaches a loader and loads the cache for the specified file
     * @param fileNameToLoad String
     */

    final void startLoader(String fileNameToLoad) {
        // Does nothing for an empty name or a name already loading. It does not check
        // currentFileName, so the current file can be reloaded once the earlier load has finished.
        if (fileNameToLoad != null && fileNameToLoad.length() > 0
                && !fileNameToLoad.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileNameToLoad);
            // Only LOADED for the current file, CANCELLED, FILE_NOT_FOUND and ERROR results clear
            // this marker again.
            loadingFileName = fileNameToLoad;
            startService(loaderIntent);

            // check if this filename is pending

            if (fileNameToLoad.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to the {@link AudioCacheMap} of the given file, saving the current one first
     * @param newFileName String
     */

    public final void switchCacheFile(String newFileName) {

        // newFileName must not be null. With no map, or with a named current file, it switches
        // without merging, and the current file is first registered and saved under its own name.
        // With an unnamed current map it switches with merging, and asking for the current file
        // again does nothing. Example: while on "a", switchCacheFile("b") registers and saves "a"
        // and then switches to "b" without merging.
        if (newFileName.length() > 0) {
            if (cacheMap != null) {

                if (newFileName.equals(currentFileName)) {
                    // this file is already loaded, don't do anything
                    return;
                }

                // The old map stays in the registry under its name, so switching back to it later
                // reuses the instance instead of loading it again.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // keep a reference to the current cache map and save it

                    registerCacheMap(currentFileName, cacheMap);

                   // The save runs in the background while the switch below goes ahead; startSaver
                   // also registers the map again, which has no further effect.
                   saveCache(currentFileName);
                }
                else {
                    // no current file, switch and merge with the current cache map

                    switchFile(newFileName, true);
                    // With this early return, the switch with merging replaces the switch without
                    // merging at the end of the method.
                    return;
                }
            }

            // switch without merging

            switchFile(newFileName, false);
        }

    }

    /**
     * The flag key is "notfound_" followed by the file name, stored in the private
     * "AudioCacheService" preferences. mergeAndDelete checks it, and the shown code only ever sets
     * it to true. It is set both when a merge source is missing and after a successful merge and
     * delete, so a file is never merged twice.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to load the given cache file so it can be merged into the current cache map and deleted
     * @param fileName String
     */

    public final void mergeAndDelete(String fileName) {
        // fileName must not be null. No loader is started for a flagged name or for the current
        // file. This does not set loadingFileName, so it neither blocks nor is blocked by
        // startLoader.
        if (fileName.length() > 0) {

            boolean cannotFind = false;

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                cannotFind = prefs.getBoolean("notfound_" + fileName, false);
            }

            // skip files marked as not found and the current file
            if (!cannotFind && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileName);
                // MERGE_AND_DELETE makes AudioCacheLoaderReceiver take its merge path for the
                // reply instead of switching files.
                loaderIntent.putExtra("com.ixlerel.dev2092.app87824.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // keep a global reference of all recently used or loaded cache

        if (fileName != null && fileName.length() > 0) {
            // Created lazily. A null map removes the entry, and an empty or null name is ignored.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // a global reference of all recently used or loaded cache

        AudioCacheMap cacheMap = null;
        // Returns null for an empty or null name, before the registry exists, or when the name is
        // not registered.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }

        return cacheMap;
    }

    static int getDefaultCacheSize() {
        // This capacity is passed to every AudioCacheMap the service creates.
        return 1024;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once against the "audio_cache" channel from onCreate. Ongoing and alert-once mean
        // progress updates neither let the user dismiss the notification nor alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each branch acts only when the broadcast belongs to the current file or the key already
     * exists in the current map. A DOWNLOADED result for another file is additionally forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String originFile = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.AUDIO_CACHE_FILENAME");
            // A missing origin file counts as not current. Without the extra, only keys already
            // present in the current map are handled.
            boolean isCurrentFile = originFile != null && originFile.equals(currentFileName);

            if ("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // cacheMap is non-null here, because it is set before the receivers are
                    // registered and onDestroy unregisters them before clearing it.
                    if (isCurrentFile || cacheMap.containsItem(key)) {


                        String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // Marks the key pending even if this instance never queued it, so the
                        // final result still decrements the counter; clamping at zero absorbs the
                        // extra decrement.
                        addPendingUri(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.containsItem(key)) {

                        String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH");
                        // The item is marked complete before its status becomes DOWNLOADED, so
                        // listeners reacting to the status already see it complete.
                        cacheMap.setComplete(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent fires only when AUTOPLAY is true, and a
                        // cancelled intent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException error) {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }

                        // Computed before the key is removed, because isPending would be false
                        // afterwards.
                        boolean wasPending = isCurrentFile || isPending(key);

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: two queued downloads leave activeTransfers at 2. The first
                        // DOWNLOADED brings it to 1 and foreground stays. The second brings it to
                        // 0, so the map is saved if it changed and stopForeground(true) removes
                        // the notification.
                        if (wasPending) {
                            activeTransfers--;

                            if (activeTransfers <= 0) {
                                activeTransfers = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the key was found in the current map, so a result for
                    // another file can update both maps. It needs a non-empty origin file and
                    // path.
                    if (!isCurrentFile) {

                        String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH");
                        if (originFile != null && !originFile.isEmpty()) {
                            if (path != null && !path.isEmpty()) {

                                // AudioCacheUpdater records the download in the origin file's map.
                                // Its replies arrive at AudioCacheUpdaterReceiver.
                                Intent updaterIntent = new Intent("com.ixlerel.dev2092.app87824.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                // copy the configuration

                                updaterIntent.putExtras(intent.getExtras());

                                // replace the configuration

                                updaterIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUDIO_CACHE_FILENAME", originFile);
                                // All the downloader extras, including the autoplay ones, are
                                // copied over first, and then the origin file, KEY and PATH are
                                // set explicitly.
                                updaterIntent.putExtra("com.ixlerel.dev2092.app87824.extra.KEY", key);
                                updaterIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PATH", path);

                                // The updater is started as a foreground service, so on API 26 and
                                // later it must call startForeground soon after it starts.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }

                }

            }

            // Progress only updates the notification and does not touch the map or the counters.
            if ("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.containsItem(key)) {

                        long bytesCopied = intent.getLongExtra("com.ixlerel.dev2092.app87824.extra.PROGRESS_BYTES", 0L);
                        long length = intent.getLongExtra("com.ixlerel.dev2092.app87824.extra.TOTAL_BYTES", 0L);

                        String filename = "";
                        String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.TO_PATH");
                        // The text shown is the last path segment. Example: "/x/cache/a.mp3" gives
                        // "a.mp3". A path with no separator is shown whole, and a null path shows
                        // "". A backslash is looked for only when there is no forward slash.
                        if (path != null) {
                            filename = path;

                            int startIndex = path.lastIndexOf('/');
                            if (startIndex < 0) {
                                startIndex = path.lastIndexOf('\\');
                            }

                            if (startIndex >= 0) {
                                startIndex++;
                                filename = path.substring(startIndex);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) length, (int) bytesCopied, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Cancellation sends no AudioCache broadcast of its own; it sets the CANCELLED state
            // and does the same transfer bookkeeping as DOWNLOADED.
            if ("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        boolean wasPending = isCurrentFile || isPending(key);

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        if (wasPending) {
                            activeTransfers--;

                            if (activeTransfers <= 0) {
                                activeTransfers = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                }
            }

            // The ERROR state is set first. Then either the downloader's message is rebroadcast
            // or, when there is none, a plain error, followed by the same transfer bookkeeping.
            if ("com.ixlerel.dev2092.app87824.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is put in the FILE extra of the outgoing
                            // error broadcast.
                            errorIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean wasPending = isCurrentFile || isPending(key);

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        if (wasPending) {
                            activeTransfers--;

                            if (activeTransfers <= 0) {
                                activeTransfers = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Only a result whose FILENAME matches savingFileName is handled; results for other or earlier
     * saves are ignored. Every outcome clears savingFileName and then starts the pending load, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");

                // lastSaveTime moves forward only on success. After CANCELLED or ERROR,
                // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // save successful

                    // Changes made while the save ran are after its start, so they stay unsaved.
                    lastSaveTime = saveStartTime;

                    // The saver's success is passed on to clients as this service's SAVED
                    // broadcast, with the same file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // pendingFileName is cleared after startLoader; startLoader also clears it
                    // when it starts a load for that same name.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save is reported as a plain error with an empty FILE extra.
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * LOADED takes one of two paths: the merge path for mergeAndDelete requests, or the switch
     * path for the current file. Cancel, not-found and error results for merge requests never
     * touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // The current file is never merged into itself. If no map is registered
                        // under the loaded name, nothing happens and the name is not flagged.
                        if (!fileName.equals(currentFileName)) {

                            // merge with the AudioCacheMap if file is cached

                            AudioCacheMap cacheMap = getCacheMap(fileName);

                            if (cacheMap != null) {

                                // The loaded file's map takes over as the current map, so it needs
                                // the service's listeners.
                                cacheMap.evictionListener = AudioCacheService.this.evictionListener;
                                cacheMap.statusListener = AudioCacheService.this.mapStatusListener;

                                // The direction is that the loaded map absorbs the current one.
                                // Example: on "a" with map A, merging "b" merges A into B, B
                                // becomes the current map, "a" is registered as B, and "b" is
                                // removed.
                                if (cacheMap != AudioCacheService.this.cacheMap
                                        && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under currentFileName, so that
                                // later lookups and saves for the current file use it.
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The on-disk copy is deleted because its
                                // contents now live in the current map.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // asynchronously delete file
                                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // the result of the deletion is not tracked
                                        }
                                    }).execute(path);
                                }

                                // The name is flagged and dropped from the registry so that
                                // mergeAndDelete never picks it up again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Counts the merge as a change, so the next saveIfChanged writes
                                // the merged map under currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {

                        // A load for a file that is no longer current is ignored here, and its
                        // loadingFileName marker is not cleared.
                        if (fileName.equals(currentFileName)) {

                            // This usually finds the same map that switchFile registered before
                            // loading, and then no merge happens, since merging needs two distinct
                            // maps.
                            switchFile(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Counts the load as a change, so a later saveIfChanged writes the map
                            // back under this name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }

                    }
                }

            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
                // Only the load that is currently tracked is reported and cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged silently, without any broadcast; markNotFound
                // ignores a null name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.MERGE_AND_DELETE", false);

                // Errors for merge requests are dropped silently. Only the tracked non-merge load
                // reports an error and clears its marker.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles replies from AudioCacheUpdater after it has recorded a download in a file other than
     * the current one. The transfer counter changes only for keys this instance still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.PATH");

                    // Autoplay is fired here from the extras copied into the updater intent.
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException error) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }

                    // If the key was in flight for this service, the result finishes the transfer
                    // exactly as a local DOWNLOADED would. Otherwise only the DOWNLOADED broadcast
                    // is sent.
                    if (isPending(key)) {

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeTransfers--;

                        if (activeTransfers <= 0) {
                            activeTransfers = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancel and error replies only finish the transfer bookkeeping; neither sends a
            // broadcast.
            if ("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeTransfers--;

                        if (activeTransfers <= 0) {
                            activeTransfers = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeTransfers--;

                        if (activeTransfers <= 0) {
                            activeTransfers = 0;

                            // Reached when the last pending transfer ends with an error, so
                            // foreground is still released.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change reported by a map bumps lastChangeTime, which makes hasUnsavedChanges
     * true until the next successful save has started after it.
     */
    private final AudioCacheInterface.CacheStatusListener mapStatusListener
            = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev2092.app87824.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, and the key is sent in the FILE extra.
            intent.putExtra("com.ixlerel.dev2092.app87824.extra.STATUS", newState.name());
            intent.putExtra("com.ixlerel.dev2092.app87824.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };
}
