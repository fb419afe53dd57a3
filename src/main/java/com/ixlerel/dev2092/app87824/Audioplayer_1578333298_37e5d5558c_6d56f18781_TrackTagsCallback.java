/*
 * Turns a tag read for one item into the track info dialog: it closes DIALOG_READING_META, clears
 * and refills the player's trackInfo fields, taking title and description from the item and
 * artist, album and year from trackInfo, or empty strings when it is null, then shows
 * DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_TrackTagsCallback implements TrackInfoCallback {
    final AudioItem track;
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 player;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_TrackTagsCallback(Audioplayer_1578333298_37e5d5558c_6d56f18781 player, AudioItem audioItem) {
        this.player = player;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Clearing first keeps no fields from the
        // previous track.
        this.player.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            // Only trackInfo itself is null-checked, so a null value inside it is copied as null.
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.track.description;
        this.player.showTrackInfo();
        // The flag is set before the image download is posted and before showDialog opens the
        // dialog.
        this.player.showingTrackInfo = true;
        this.player.postToImageDownloader();
        this.player.showDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_TRACK_INFO);
    }
}
