/*
 * Downloads one URI at a time to a file inside an IntentService, and reports each stage through
 * local broadcasts that carry the request's own extras plus status fields. onStartCommand runs on
 * the main thread before an intent is queued. It acts on cancel requests at once, either by
 * flagging the running download or by recording the URI in cancelledUris, and it clears that
 * record when a new request for the same URI arrives. onHandleIntent then takes queued intents one
 * by one on the worker thread: it skips cancelled URIs, calls downloadFile under a Wi-Fi lock, and
 * broadcasts cancelled, downloaded or error. The volatile fields and the synchronized set are
 * shared between these two threads, and ProgressCallback passes progress from HttpDownloader on as
 * broadcasts and keeps its own cancel flag.
 */
package com.ixlerel.dev2092.app87824;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    private static final String TAG = FileDownloader.class.getSimpleName();

    private static final String ACTION_PREFIX = "com.ixlerel.dev2092.app87824.FileDownloader.";

    /**
     * Action of a cancel request; onStartCommand acts on it, and onHandleIntent ignores it when it
     * is dequeued.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev2092.app87824.extra.";

    /**
     * Request extras giving the source URI, a target file or directory, and the Accept header and
     * refused MIME types that are passed on to HttpDownloader.
     */
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Read with a default of true, so an existing file is replaced unless the request asks
     * otherwise.
     */
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    /**
     * Progress extras; the total is whatever the downloader last set, which is 0 until then.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Request time used to decide whether a cancel applies to the running download; 0 means unset
     * and turns that test off.
     */
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * Actions of the per-stage local broadcasts; each one also carries EXTRA_FROM_URI.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_ACTION_PROGRESS = BROADCAST_ACTION_PREFIX + "PROGRESS";

    private static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";

    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Set in onCreate, which the service lifecycle runs before any start request, so every
     * broadcast helper can use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Service-wide cancel flag, written on the main thread and read on the worker thread after
     * downloadFile returns.
     */
    private volatile boolean cancelled;

    /**
     * URI of the intent the worker last took up; onStartCommand compares incoming cancel requests
     * with it.
     */
    private volatile String currentUri;
    /**
     * EXTRA_TIMESTAMP of that intent, or 0 if the request carried none.
     */
    private volatile long timestamp;

    /**
     * URIs cancelled while their download still waited in the queue; each is skipped when reached.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Callback of the latest download; it is replaced on each downloadFile call, so a cancel
     * reaches the one in progress.
     */
    ProgressCallback listener;

    /**
     * Handed to HttpDownloader for a single download; it turns progress reports into broadcasts
     * and returns its own cancel flag.
     */
    final class ProgressCallback implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;

        private long totalBytes;

        /**
         * Set from the main thread by a cancel or by onDestroy; once it is true, no more progress
         * broadcasts are sent.
         */
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // totalBytes stays 0 until setTotalBytes runs, which gives the 2 MiB floor. For 100
            // MiB, 5% is 5,242,880 bytes, which beats 2,097,152. A double beyond int range narrows
            // to Integer.MAX_VALUE.
            return Math.max((int) (getTotalBytes() * 0.05d), 2 * (1024 * 1024)); // 5% of total or minimum 2 MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // The caller gets the flag back on every report, so it learns of a cancel at the next
            // report.
            return cancelled;
        }

        long getTotalBytes() {
            return totalBytes;
        }
    }

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurred; in
     * the IOException case an error broadcast has already been sent. A directory target gets a
     * file name guessed from the URI, and the IllegalArgumentException thrown for a null name is
     * not caught here.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // Returns the existing file as if it had been downloaded, and sends no downloading
        // broadcast.
        if (!overwrite && toFile.exists()) {
            // Do nothing since the file already exists
            return toFile;
        }
        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio active during the transfer; the null check allows for
        // createWifiLock returning nothing.
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, a single release frees the lock however many
                // acquires ran.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    e.printStackTrace();
                }
            }
            String filePath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, filePath, originalIntent);
            // The callback holds a copy of the request intent, so progress broadcasts carry the
            // same extras as the other stages.
            listener = new ProgressCallback(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e, originalIntent);
        } finally {
            // Releasing in finally covers success, IOException and unchecked exceptions alike;
            // isHeld skips the release when the acquire failed.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return null;
    }

    /**
     * Request extras are copied first and status extras written after, so a request key with the
     * same name is overwritten; for example, EXTRA_FROM_URI always ends up holding fromUri.
     */
    private void broadcastDownloading(String fromUri, String filePath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, filePath);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String filePath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, filePath);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes,
                                   long totalBytes, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here and in broadcastError, a request without extras skips the copy.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, Exception error, Intent originalIntent) {
        // getMessage can return null, which gives an error broadcast with no message text.
        broadcastError(fromUri, error.getMessage(), originalIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service during a download sets both flags, so progress broadcasts end and
        // onHandleIntent reports a cancel once downloadFile returns.
        cancelled = true;
        if(listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Removing the URI consumes the cancel, so only this queued request is skipped; a later
        // request for the same URI downloads normally.
        if (cancelledUris.remove(currentUri)) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        // Stored before the download starts, so a cancel that arrives during it can compare its
        // own timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Checked before downloadFile, so a missing URI or path becomes an error broadcast rather
        // than a silent null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent); // 'Invalid parameters' error
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile, so a cancel during the transfer takes precedence over a
        // returned file.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result with no cancel means downloadFile has already broadcast the error.
        if (downloadedFile != null) {
            broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored
                boolean matchingCall = (requestTimestamp == 0)
                        || (timestamp == 0)
                        || (requestTimestamp >= timestamp);
                // && binds tighter than ||, so a cancel without a URI always stops the current
                // download, while a cancel with a URI must match currentUri and pass the timestamp
                // test. For a download stamped 1000, a cancel stamped 900 fails, and one stamped
                // 1000 or 0 passes.
                if ((fromUri == null || (fromUri.length() > 0
                        && fromUri.equals(currentUri)) && matchingCall)) {
                    cancelled = true;
                    if(listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // stopSelf without a start id asks the platform to stop the service, which
                    // leads to onDestroy.
                    stopSelf();
                } else if (fromUri.length() > 0) {
                    cancelledUris.add(fromUri);
                }
            } else {
                // a new request outlives an earlier cancel of the same uri
                cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // The cancel intent is still queued, so the service stops in order; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

}
