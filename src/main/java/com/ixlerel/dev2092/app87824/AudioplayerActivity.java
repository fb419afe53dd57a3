/*
 * Supplies the shared player base with this screen's settings through overrides: resource ids and
 * file names for the title, tracks, rows and cache, null or false for the playlist manager hooks,
 * and factories for per-item callbacks. Each factory builds a small static class that holds this
 * activity and, except for the no-item toast, the AudioItem it was made for. Stream stats go back
 * to the activity. The tag callback and the open-failed fallback both clear and refill the
 * activity's trackInfo fields, set showingTrackInfo and open the track info dialog.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of Audioplayer_1578333298_37e5d5558c_6d56f18781 with this screen's own title,
 * arrays, rows, assets and cache file, and its own track info callbacks. It has no playlist
 * manager: its arrays hold no podcast entry, so the playlist is always built from them and the
 * other manager hooks are never reached.
 */
public class AudioplayerActivity extends Audioplayer_1578333298_37e5d5558c_6d56f18781 {

    @Override
    protected int getTitleResId() {
        return R.string.AudioplayerActivity_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.AudioplayerActivity_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.AudioplayerActivity_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.AudioplayerActivity_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.AudioplayerActivity_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayeractivity;
    }

    @Override
    protected String getPlaylistFolder() {
        return "AudioplayerActivity/playlist_0";
    }

    /**
     * No playlist file: nothing loads or saves this screen's list.
     */
    @Override
    protected String getPlaylistFileName() {
        return null;
    }

    @Override
    protected String getCacheFileName() {
        return "AudioplayerActivity_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return null;
    }

    @Override
    protected String getActionPrefix() {
        return null;
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Always false, so this screen never reports a load or expansion in progress.
        return false;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return null;
    }

    @Override
    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
        // Each call makes a new callback bound to the given item, so a late result is applied to
        // the item it was requested for and not to whatever is current.
        return new StreamStatusCallback(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackTagsCallback(this, item);
    }

    @Override
    protected Runnable createOpenFailedRunnable(AudioItem item) {
        return new OpenFailedFallback(this, item);
    }

    @Override
    protected Runnable createNoItemRunnable() {
        return new NoItemToast(this);
    }

    /**
     * Stream check callback for one player and item. Stats go to the player; errors only store
     * the stream url.
     */
    static final class StreamStatusCallback implements ShoutcastInfoTask.StreamCallback {

        final AudioplayerActivity player;
        final AudioItem item;

        StreamStatusCallback(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(final StreamInfo streamInfo) {
            this.player.onStreamInfoReceived(this.item, streamInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Keep the stream url for these failure codes
            if (code == ShoutcastInfoTask.ERROR_NO_PAGE || code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
                // A later failure overwrites the stored url, so only the most recent bad page is
                // kept.
                player.lastBadHtml = url;
            }
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {

        final AudioplayerActivity player;
        final AudioItem item;

        TrackTagsCallback(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Removed first, so the reading dialog closes whether or not tags were found.
            this.player.removeDialog(DIALOG_READING_META);
            // Cleared before the fields are set, so values from an earlier item never mix with
            // this one.
            this.player.clearTrackInfo();
            this.player.trackInfoTitle = this.item.title;
            // A null trackInfo means no tags were read; artist, album and year then become empty
            // strings rather than null.
            if (trackInfo != null) {
                this.player.trackInfoArtist = trackInfo.artist;
                this.player.trackInfoAlbum = trackInfo.album;
                this.player.trackInfoYear = trackInfo.year;
            } else {
                this.player.trackInfoArtist = "";
                this.player.trackInfoAlbum = "";
                this.player.trackInfoYear = "";
            }
            // This callback carries no stream data, so the shoutcast line is empty on both paths.
            this.player.trackInfoShoutcast = "";
            // The description always comes from the item, never from the tags.
            this.player.trackInfoDescription = item.description;
            this.player.showTrackInfo();
            // The flag is set before showDialog opens the dialog.
            this.player.showingTrackInfo = true;
            this.player.postToImageDownloader();
            this.player.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class OpenFailedFallback implements Runnable {

        final AudioplayerActivity player;
        final AudioItem item;

        OpenFailedFallback(final AudioplayerActivity player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the same dialog as TrackTagsCallback given null tags, except that the image
            // downloader is posted before the fields are set.
            this.player.removeDialog(DIALOG_READING_META);
            this.player.clearTrackInfo();
            this.player.postToImageDownloader();
            this.player.trackInfoTitle = this.item.title;
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
            this.player.trackInfoShoutcast = "";
            this.player.trackInfoDescription = item.description;
            this.player.showTrackInfo();
            this.player.showingTrackInfo = true;
            this.player.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class NoItemToast implements Runnable {

        final AudioplayerActivity player;

        NoItemToast(final AudioplayerActivity player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(DIALOG_READING_META);
            // No track info dialog opens here; the user only sees this long toast after the
            // reading dialog is removed.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
