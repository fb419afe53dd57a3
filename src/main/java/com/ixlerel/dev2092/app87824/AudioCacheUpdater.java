/*
 * Marks one cached audio item as downloaded in a saved cache map, running on an IntentService
 * worker thread. For SET_DOWNLOADED with non-empty file name, key and path extras, onHandleIntent
 * loads the map, or starts empty if the file is absent. It then sets the item's path, complete
 * flag and DOWNLOADED status, saves the map back, and broadcasts SAVED. Cancellation during the
 * load or save broadcasts CANCELLED, and a failed load or save, or a missing extra, broadcasts
 * ERROR. onStartCommand counts requests, shows the foreground notice on O and later, and handles
 * CANCEL at once through the volatile token field shared with the worker.
 */
package com.ixlerel.dev2092.app87824;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker writes it while onStartCommand and onDestroy read and cancel it
     * on the main thread.
     */
    private volatile CancelToken task;
    private boolean foreground;
    /**
     * Requests started and not yet handled; the notice stays up until the last one is done.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Tells local listeners that the load or save of this request was cancelled, passing its
     * extras so they can tell which item it was.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Extras are checked because this is also sent for requests whose extras are missing.
     */
    private void sendError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every outcome leaves this block with break rather than return, so control always reaches
        // the counter decrement at the end of the method.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app87824.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.AUDIO_CACHE_FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    String key = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Starts empty and stays empty when no saved map exists yet.
                            AudioCacheMap map = new AudioCacheMap();
                            // Load the saved cache map. The token is kept in a local too: onDestroy
                            // clears the field while the worker may still use it.
                            CancelToken token = task = new SimpleCancelToken();
                            // The FileNotFoundException catch must precede the IOException catch
                            // because it is a subclass; a missing file is not an error, and the
                            // item is written into a new map.
                            try {
                                map.load(this, fileName, token);
                                // load returns normally when cancelled; leaving here means nothing
                                // is saved after a cancelled load.
                                if (token.isCancelled()) {
                                    sendCancelled(intent);
                                    task = null;
                                    break handling;
                                } else {
                                    task = null;
                                }
                            } catch (FileNotFoundException e) {
                                // No saved map yet: continue with the empty one
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                task = null;
                                break handling;
                            }
                            // Set downloaded item
                            map.setPath(key, path);
                            // These calls change the map only in memory; nothing reaches the file
                            // until the save below.
                            map.setComplete(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            // Save cache map
                            // A fresh token is created for the save so that a CANCEL arriving
                            // during the save is seen.
                            token = task = new SimpleCancelToken();
                            try {
                                // A CANCEL arriving now cancels this second token, because the
                                // field was replaced just above.
                                map.save(this, fileName, token);
                                if (token.isCancelled()) {
                                    sendCancelled(intent);
                                    break handling;
                                } else {
                                    task = null;
                                }
                                // SAVED is sent only after a save that was neither cancelled nor
                                // failed.
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheUpdater.broadcast.SAVED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtras(intent.getExtras());
                                broadcastManager.sendBroadcast(broadcast);
                                // Skips the sendError below, which handles both missing extras and
                                // a failed save.
                                break handling;
                            } catch (IOException e) {
                                // A failed save falls out of the nested ifs to the sendError
                                // below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached when the file name, key or path is null or empty, or when the save
                // threw.
                sendError(intent);
            } else if ("com.ixlerel.dev2092.app87824.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // The notice is removed after the last queued request, whatever its outcome.
        if (requests.decrementAndGet() == 0 && foreground) {
            // For example, with two requests queued, the first decrement gives 1 and the notice
            // stays up for the second.
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each non-null request is counted before it is queued, so the counter covers it until
        // onHandleIntent decrements it.
        if (intent != null) {
            requests.incrementAndGet();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);

            }

            String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because a queued CANCEL would wait
            // behind the running load or save.
            if (action != null && action.equals("com.ixlerel.dev2092.app87824.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
