package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333029_4362381043_1f68a4842e$18
        implements Runnable {
    final Audioplayer_1578333029_4362381043_1f68a4842e outer;
    final AudioItem item;

    Audioplayer_1578333029_4362381043_1f68a4842e$18(Audioplayer_1578333029_4362381043_1f68a4842e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.postToImageDownloader();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
