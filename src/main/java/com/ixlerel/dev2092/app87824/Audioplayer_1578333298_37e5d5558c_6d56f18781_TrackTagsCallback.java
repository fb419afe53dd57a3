package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_TrackTagsCallback implements TrackInfoCallback {
    final AudioItem track;
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 outer;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_TrackTagsCallback(Audioplayer_1578333298_37e5d5558c_6d56f18781 outer, AudioItem audioItem) {
        this.outer = outer;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Clearing first keeps no fields from the
        // previous track.
        this.outer.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.postToImageDownloader();
        this.outer.showDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_TRACK_INFO);
    }
}
