/*
 * Binds the shared player base to this screen: the resource ids, folder, playlist and cache file
 * names it returns decide what the base shows and stores. Its playlist-state hooks forward to
 * static methods of Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager, passing this
 * activity where an argument is taken. The base gets its callbacks through the create methods, and
 * each call builds a new nested object holding this activity and, for all but the toast, the given
 * item. The stream callback hands stats back or stores a failing url, the tag callback and the
 * fallback fill the trackInfo fields and open DIALOG_TRACK_INFO, and the toast runnable only
 * reports failure.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of Audioplayer_1578333298_37e5d5558c_6d56f18781 with this screen's own title,
 * arrays, rows, assets, playlist and cache files, its own playlist manager and its own track info
 * callbacks.
 */
public class Audioplayer_1578333029_4362381043_1f68a4842e
        extends Audioplayer_1578333298_37e5d5558c_6d56f18781 {

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1578333029_4362381043_1f68a4842e_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayer_1578333029_4362381043_1f68a4842e;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e/playlist_2";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e_cache.dat";
    }

    /**
     * Returning the manager class rather than null ties this screen to its own manager, and the
     * hooks below all call that same class, so a change of manager must change them together.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // The prefix comes from the manager itself, so this screen and the manager cannot end up
        // using different prefixes.
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // The state is asked of the manager on every call with this activity as argument; nothing
        // here caches it, so each check sees the manager's current answer.
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistManagerStatus readStatus() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getLoadedPlaylist() {
        // Get and set both go through static methods on the manager class, and this activity keeps
        // no copy of its own, so a playlist set here is what the next get returns through the
        // manager.
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setLoadedPlaylist(Playlist loaded) {
        Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.setLoadedPlaylist(loaded);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        // The manager builds the intent with this activity and the file name unchanged; this class
        // adds nothing to it.
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * Each factory returns a new object per call, so a callback never carries the item of an
     * earlier request.
     */
    @Override
    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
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
     * Stream callback bound to one item, captured when the request was made.
     */
    static final class StreamStatusCallback
            implements ShoutcastInfoTask.StreamCallback {
        /**
         * The callbacks write straight into this player's fields, such as lastBadHtml and the
         * trackInfo fields, rather than returning values.
         */
        final Audioplayer_1578333029_4362381043_1f68a4842e player;
        final AudioItem item;

        StreamStatusCallback(Audioplayer_1578333029_4362381043_1f68a4842e player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            // The captured item goes along with the stats, so the player knows which entry they
            // belong to even though streamInfo alone is passed in by the task.
            this.player.onStreamInfoReceived(this.item, streamInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the url. Any other error leaves lastBadHtml
            // unchanged.
            if (code == ShoutcastInfoTask.ERROR_NO_PAGE || code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
                // A later failure overwrites the stored url, so only the most recent failing url
                // is kept.
                this.player.lastBadHtml = url;
            }
        }
    }

    static final class TrackTagsCallback
            implements TrackInfoCallback {
        final Audioplayer_1578333029_4362381043_1f68a4842e player;
        final AudioItem item;

        TrackTagsCallback(Audioplayer_1578333029_4362381043_1f68a4842e player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Dialog 3 is removed first, and dialog 2 is shown only after every trackInfo field has been
         * assigned.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.player.removeDialog(DIALOG_READING_META);
            // Clearing runs before any field is set, so the assignments that follow are the values
            // the dialog will show.
            this.player.clearTrackInfo();
            this.player.trackInfoTitle = this.item.title;
            // Missing info gives empty strings, so no field keeps a value from an earlier track.
            if (trackInfo != null) {
                // The values are copied as they are; only trackInfo itself is checked for null, so
                // a null artist, album or year inside it stays null.
                this.player.trackInfoArtist = trackInfo.artist;
                this.player.trackInfoAlbum = trackInfo.album;
                this.player.trackInfoYear = trackInfo.year;
            } else {
                this.player.trackInfoArtist = "";
                this.player.trackInfoAlbum = "";
                this.player.trackInfoYear = "";
            }
            // The shoutcast field is always cleared; title and description always come from the item,
            // not from trackInfo.
            this.player.trackInfoShoutcast = "";
            this.player.trackInfoDescription = this.item.description;
            this.player.showTrackInfo();
            this.player.showingTrackInfo = true;
            // Here the image download is posted after showTrackInfo, whereas the fallback below
            // posts it right after clearing, before any field is filled.
            this.player.postToImageDownloader();
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class OpenFailedFallback
            implements Runnable {
        final Audioplayer_1578333029_4362381043_1f68a4842e player;
        final AudioItem item;

        OpenFailedFallback(Audioplayer_1578333029_4362381043_1f68a4842e player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike the tag callback this takes no trackInfo, so artist, album, year and
            // shoutcast are always empty and only the item's title and description appear.
            this.player.removeDialog(DIALOG_READING_META);
            this.player.clearTrackInfo();
            this.player.postToImageDownloader();
            this.player.trackInfoTitle = this.item.title;
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
            this.player.trackInfoShoutcast = "";
            this.player.trackInfoDescription = this.item.description;
            this.player.showTrackInfo();
            this.player.showingTrackInfo = true;
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoItemToast
            implements Runnable {
        final Audioplayer_1578333029_4362381043_1f68a4842e player;

        /**
         * Only the player is held; no item is needed because the message is a fixed string
         * resource.
         */
        NoItemToast(Audioplayer_1578333029_4362381043_1f68a4842e player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // No trackInfo field is touched and showingTrackInfo is not set, so the track info
            // dialog stays closed on this path.
            this.player.removeDialog(DIALOG_READING_META);
            // Dialog 3 is removed first, so it does not stay over the
            // message.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
