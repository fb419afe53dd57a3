/*
 * Runs cache-map saves one at a time on an IntentService worker thread. onStartCommand counts each
 * request, puts the service in the foreground with a quiet notice on Android O and later, and
 * handles CANCEL at once by cancelling the current token and stopping the service. onHandleIntent
 * looks up the map by file name and saves it under a fresh cancel token. It reports CANCELLED,
 * SAVED or ERROR as a local broadcast that carries the request's extras. The volatile token field
 * lets the main thread cancel a save running on the worker, and the request counter removes the
 * notice after the last queued request.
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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {
    /**
     * Set in onCreate and used by onHandleIntent, so results go to receivers in this app's process
     * only.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile CancelToken task;
    /**
     * Set when startForeground is called, so onDestroy and the last handled request know there is
     * a notice to remove.
     */
    private boolean foreground;
    /**
     * Requests started and not yet handled; the notice stays up until the last one is done.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * AudioCacheUpdater uses the same notice id and channel id, so both services show and update
     * one shared kind of notice.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and a foreground notice there needs
        // one, so the channel is registered before any request arrives.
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
        // Cancels a save still running on the worker so it ends when the service is torn down.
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
        // A CANCEL request still reaches the worker queue after onStartCommand, so it must not be
        // taken for a save request.
        if ("com.ixlerel.dev2092.app87824.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand, which stops the service
        }

        // Get cache map
        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
        // The map is looked up by file name. A missing map, or a null or empty name, ends in the
        // ERROR broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The name is checked after the lookup, so a null or empty name still ends in ERROR rather
        // than a save.
        if (map != null && fileName != null && fileName.length() > 0) {
            // Kept in a local too: onDestroy clears the field while the save may still run.
            CancelToken token = task = new SimpleCancelToken();
            Intent broadcast = null;
            try {
                map.save(this, fileName, token);
                // map.save returns normally when cancelled, so the token is checked to tell a
                // cancelled save from a finished one.
                if (token.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied, so a receiver can match the result to its
                    // request, for example by the FILENAME extra.
                    broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Unlike the branches above, this path can be reached by a request without extras,
            // hence the guard.
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        // The notice is removed after the last queued request so it does not stay up once the
        // work is done.
        if (requests.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed to the superclass without being counted or shown as a notice.
        if (intent != null) {
            requests.incrementAndGet();
            // On O and later, every started request calls startForeground; reusing the same id
            // replaces the notice instead of adding another.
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
            // Cancellation runs here on the main thread because onHandleIntent handles one intent
            // at a time, and a queued CANCEL would only arrive after the running save ends.
            if (action != null && action.equals("com.ixlerel.dev2092.app87824.AudioCacheSaver.action.CANCEL")) {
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
