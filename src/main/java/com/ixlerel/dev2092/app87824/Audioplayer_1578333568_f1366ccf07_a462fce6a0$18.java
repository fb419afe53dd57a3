package com.ixlerel.dev2092.app87824;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are blank.
 */
final class Audioplayer_1578333568_f1366ccf07_a462fce6a0$18 implements Runnable {
    final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0;
    final AudioItem item;

    Audioplayer_1578333568_f1366ccf07_a462fce6a0$18(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.postToImageDownloader();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.uri;
        this.this$0.showTrackInfo();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
