package com.ixlerel.dev2092.app87824;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file at a time on a worker thread. A loaded map is registered with
 * AudioCacheService.registerCacheMap under its file name before LOADED is broadcast, because the
 * service looks it up there. Every result broadcast copies the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private CancelToken task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running.
        if (task != null) {
            task.cancel();
            task = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.FILENAME");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            // The service attaches its own listeners to the map it takes over.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            CancelToken token = new SimpleCancelToken();
            task = token;
            try {
                map.load(this, fileName, token);
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev2092.app87824.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
