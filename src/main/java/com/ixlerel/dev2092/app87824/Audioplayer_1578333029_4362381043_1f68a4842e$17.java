package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333029_4362381043_1f68a4842e$17
        implements TrackInfoCallback {
    final Audioplayer_1578333029_4362381043_1f68a4842e outer;
    final AudioItem item;

    Audioplayer_1578333029_4362381043_1f68a4842e$17(Audioplayer_1578333029_4362381043_1f68a4842e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every trackInfo field has been
     * assigned.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Missing info gives empty strings, so no field keeps a value from an earlier track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared; title and description always come from the item,
        // not from trackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.postToImageDownloader();
        this.outer.showDialog(2);
    }
}
