/*
 * Runs each request on IntentService's worker thread, one after another. onHandleIntent reads the
 * item, asset folder and sound type extras and hands them to setSound. setSound picks the public
 * folder and copies the stream from openTrack into it through copy. It then replaces the
 * MediaStore row for that path and makes the new row the default, reading the setting back to
 * check it. A false return, an IOException or a RuntimeException anywhere along the way becomes
 * the ERROR broadcast.
 */
package com.ixlerel.dev2092.app87824;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset, cached copy or remote file) into the public Ringtones, Notifications or
 * Alarms folder, registers it in MediaStore and makes it the default sound of that type. The
 * result is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions share this prefix so they cannot clash with names used by
     * other components.
     */
    private static final String PREFIX = "com.ixlerel.dev2092.app87824.SetRingtoneService.";

    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    /**
     * The shared cache file the screens switch the AudioCacheService to.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Because result starts as ERROR, a null intent, a missing item or any caught failure
        // still sends exactly one broadcast.
        String result = ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // The default 0 matches none of the TYPE_ constants handled in setSound, so a missing
            // type ends as ERROR.
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            try {
                if (item != null && setSound(item, folder, type)) {
                    result = RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only single types are accepted. A combined value such as TYPE_ALL returns false before
        // storage is touched.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }
        File file = new File(dir, name);
        // copy closes the opened stream whether or not it succeeds, and removes a partial file.
        copy(openTrack(item, folder), file);

        String path = file.getAbsolutePath();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A row left from setting the same file before is replaced, not duplicated.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // A refused insert leaves the default sound unchanged and the copied file in place.
        if (uri == null) {
            return false;
        }
        // setActualDefaultRingtoneUri ignores a uri it cannot resolve without saying so, so the
        // setting is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "sounds" with uri "bell.ogg"
            // opens "sounds/bell.ogg".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // The cache map is found in AudioCacheService's registry while the process has one;
        // otherwise the remote file is fetched again.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            File cachedFile = new File(cacheMap.getFilePath(item.uri));
            // A cache entry whose file has been removed falls through to the network fetch.
            if (cachedFile.isFile()) {
                return new FileInputStream(cachedFile);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any 2xx passes: 200 and 206 give 2, while 404 gives 4. The connection is closed here
        // because no stream is returned for the caller to close.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        boolean done = false;
        try {
            // The output is opened inside the outer try, so the input is closed even when the file
            // cannot be created.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                done = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            // done is set only after the last read, so a failed read or write deletes the partial
            // file rather than leaving a truncated sound in the public folder.
            if (!done) {
                file.delete();
            }
        }
    }
}
