/*
 * Reads an asset's tags with MediaMetadataRetriever in doInBackground and passes the TrackInfo, or
 * null when reading failed, to the callback in onPostExecute.
 */
package com.ixlerel.dev2092.app87824;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The task owns the descriptor it is given and closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can point into a larger
            // file, such as the packaged app.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source the retriever cannot read gives null, which the callback receives as it is.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the owned descriptor are
            // released after every read.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
