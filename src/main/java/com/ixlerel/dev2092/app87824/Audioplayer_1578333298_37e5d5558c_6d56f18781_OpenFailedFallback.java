package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_OpenFailedFallback implements Runnable {
    final AudioItem track;
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 outer;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_OpenFailedFallback(Audioplayer_1578333298_37e5d5558c_6d56f18781 outer, AudioItem audioItem) {
        this.outer = outer;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and description. The image download is posted before
        // the fields are filled.
        this.outer.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        this.outer.clearTrackInfo();
        this.outer.postToImageDownloader();
        this.outer.trackInfoTitle = this.track.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_TRACK_INFO);
    }
}
