/*
 * Player screen that plugs its own resources, file names, playlist manager and callbacks into the
 * base player, and adds tag-based rows to the track info dialog. A track info request ends in one
 * of three runnables or callbacks. A tag result or an open failure fills the six info fields, sets
 * trackInfoLoaded and shows the dialog, while a missing item only shows a toast.
 * prepareTrackInfoView reads those fields when the dialog is built, and onSaveInstanceState and
 * onCreate carry them across activity recreation under matching keys.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player of Audioplayer_1578333298_37e5d5558c_6d56f18781 with this screen's own title,
 * arrays, rows, assets, playlist and cache files, its own playlist manager and its own track info
 * callbacks. Its track info dialog shows title, artist, album, genre, comment and path rows for
 * tag info; stream info shows as in the base class.
 */
public class Audioplayer_1578333568_f1366ccf07_a462fce6a0
        extends Audioplayer_1578333298_37e5d5558c_6d56f18781 {

    /**
     * Values for the tag rows of the info dialog; a null or empty value hides its row through
     * showRow. They stay null until a callback fills them or a saved state restores them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set once the info fields are filled; the dialog then shows them, unless it shows stream
     * info (showingTrackInfo).
     */
    boolean trackInfoLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the fields keep their defaults: null strings and
        // trackInfoLoaded false. The keys read here must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            infoTitle = savedInstanceState.getString("InfoTitle");
            infoArtist = savedInstanceState.getString("InfoArtist");
            infoAlbum = savedInstanceState.getString("InfoAlbum");
            infoGenre = savedInstanceState.getString("InfoGenre");
            infoComment = savedInstanceState.getString("InfoComment");
            infoPath = savedInstanceState.getString("InfoPath");
            trackInfoLoaded = savedInstanceState.getBoolean("TrackInfoLoaded");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each field is written even when null, and Bundle.getString gives that null back on
        // restore.
        outState.putString("InfoTitle", infoTitle);
        outState.putString("InfoArtist", infoArtist);
        outState.putString("InfoAlbum", infoAlbum);
        outState.putString("InfoGenre", infoGenre);
        outState.putString("InfoComment", infoComment);
        outState.putString("InfoPath", infoPath);
        outState.putBoolean("TrackInfoLoaded", trackInfoLoaded);
    }

    /**
     * With tag info this screen's rows replace the base rows; otherwise its own rows are hidden.
     */
    @Override
    protected void prepareTrackInfoView(View view) {
        if (view == null) {
            return;
        }
        // Tag rows apply only when tag info is loaded and the base class is not showing stream
        // info; for example, after TrackTagsCallback ran and showingTrackInfo is false, own is
        // true.
        boolean own = trackInfoLoaded && !showingTrackInfo;
        if (own) {
            TextView titleText = (TextView) view.findViewById(R.id.title_text);
            if (titleText != null) {
                // The title falls back to the no-title string when infoTitle is null or empty, so
                // the title text is never blank.
                titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                        : getString(R.string.track_has_no_title));
            }
            showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            // Passing null hides the year, shoutcast and description rows, for which this screen
            // keeps no values.
            showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
            showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, null);
        }
        // These three rows are set in both cases; with own false they are hidden, so stream info
        // never shows a genre, comment or path left from an earlier tag read.
        showRow(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, own ? infoGenre : null);
        showRow(view, R.id.comment_heading, R.id.comment_line, R.id.comment_text, own ? infoComment : null);
        showRow(view, R.id.path_heading, R.id.path_line, R.id.path_text, own ? infoPath : null);
    }

    /**
     * Shows a heading, its divider and its text when the text is non-empty, else hides all three.
     */
    private static void showRow(View view, int headingId, int lineId, int textId, String text) {
        // Example: an infoGenre of "" gives GONE for the heading, the divider and the text alike,
        // so no empty row is left behind.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        // Each view is looked up and skipped when missing, so a layout without one of the rows
        // still works.
        View heading = view.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) view.findViewById(textId);
        if (textView != null) {
            // The text is set even when the row is hidden, so a hidden row holds null or "" rather
            // than an older value.
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    /**
     * The resource ids and file names returned below are all specific to this screen, which keeps
     * its strings, arrays, row layout, playlist folder and files apart from those of other
     * screens.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1578333568_f1366ccf07_a462fce6a0_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1578333568_f1366ccf07_a462fce6a0_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1578333568_f1366ccf07_a462fce6a0_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1578333568_f1366ccf07_a462fce6a0_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1578333568_f1366ccf07_a462fce6a0_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayer_1578333568_f1366ccf07_a462fce6a0;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audioplayer_1578333568_f1366ccf07_a462fce6a0/playlist_4";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1578333568_f1366ccf07_a462fce6a0_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1578333568_f1366ccf07_a462fce6a0_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Playlist status, the loaded playlist and load intents are read and set through static
        // methods of this screen's own playlist manager class, not kept in this activity.
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistManagerStatus readStatus() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getLoadedPlaylist() {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setLoadedPlaylist(Playlist loaded) {
        Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.setLoadedPlaylist(loaded);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1578333568_f1366ccf07_a462fce6a0_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
        // Each factory returns a new object that holds this activity and, where given, the item,
        // so results reach this instance's fields.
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
     * Passes stream results for one item back to the outer activity.
     */
    static final class StreamStatusCallback implements ShoutcastInfoTask.StreamCallback {
        final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player;
        final AudioItem item;

        StreamStatusCallback(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(final StreamInfo info) {
            // Stream info goes to the base class handler unchanged, together with the item this
            // callback was made for.
            this.player.onStreamInfoReceived(this.item, info);
        }

        @Override
        public final void onError(String url, final int code) {
            // Only the statuses -3 and -1 keep the stream url
            if (code == ShoutcastInfoTask.ERROR_NO_PAGE ||
                    code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
                // Any other error code leaves lastBadHtml as it was.
                this.player.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the track info fields for one item and then shows dialog 2.
     */
    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player;
        final AudioItem item;

        TrackTagsCallback(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The reading dialog is removed first and the old info cleared, so fields from an
            // earlier track never mix with this one.
            this.player.removeDialog(DIALOG_READING_META);
            this.player.clearTrackInfo();
            // The title and path always come from the item. Only the artist, album and genre come from
            // trackInfo.
            this.player.infoTitle = this.item.title;
            // A null trackInfo gives blank artist, album and genre, which hides those rows. The
            // comment is always set blank here, so its row stays hidden after a tag read.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            this.player.infoComment = "";
            this.player.infoPath = this.item.uri;
            // All fields are filled before showTrackInfo and before the dialog is shown, so both
            // see this track's values.
            this.player.showTrackInfo();
            // Set before showDialog, so the dialog sees the info as loaded.
            this.player.trackInfoLoaded = true;
            this.player.postToImageDownloader();
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are blank.
     */
    static final class OpenFailedFallback implements Runnable {
        final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player;
        final AudioItem item;

        OpenFailedFallback(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike TrackTagsCallback, this posts to the image downloader before the fields are
            // filled. The blank strings hide the artist, album, genre and comment rows, leaving
            // the title and, when the uri is non-empty, the path.
            this.player.removeDialog(DIALOG_READING_META);
            this.player.clearTrackInfo();
            this.player.postToImageDownloader();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoPath = this.item.uri;
            this.player.showTrackInfo();
            this.player.trackInfoLoaded = true;
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Drops dialog 3 and shows a long toast. Track info fields and trackInfoLoaded are left unchanged.
     */
    static final class NoItemToast implements Runnable {
        final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player;

        NoItemToast(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // No info field changes, so a dialog shown later still reflects the last loaded track.
            this.player.removeDialog(DIALOG_READING_META);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
