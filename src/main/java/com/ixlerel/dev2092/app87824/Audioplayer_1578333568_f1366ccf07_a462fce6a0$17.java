package com.ixlerel.dev2092.app87824;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1578333568_f1366ccf07_a462fce6a0$17 implements TrackInfoCallback {
    final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0;
    final AudioItem item;

    Audioplayer_1578333568_f1366ccf07_a462fce6a0$17(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // The title and path always come from the item. Only the artist, album and genre come from
        // trackInfo.
        this.this$0.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.uri;
        this.this$0.showTrackInfo();
        // Set before showDialog, so the dialog sees the info as loaded.
        this.this$0.trackInfoLoaded = true;
        this.this$0.postToImageDownloader();
        this.this$0.showDialog(2);
    }
}
