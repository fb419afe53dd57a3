/*
 * Fallback runnable bound to one player and one item: it closes DIALOG_READING_META, clears the
 * player's track info, fills title and description from the item with artist, album, year and
 * shoutcast empty, and opens DIALOG_TRACK_INFO. It matches the null-info branch of the tag
 * callback except that the image download is posted before the fields are set.
 */
package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_OpenFailedFallback implements Runnable {
    final AudioItem track;
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 player;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_OpenFailedFallback(Audioplayer_1578333298_37e5d5558c_6d56f18781 player, AudioItem audioItem) {
        this.player = player;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and description. The image download is posted before
        // the fields are filled.
        this.player.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        this.player.clearTrackInfo();
        this.player.postToImageDownloader();
        this.player.trackInfoTitle = this.track.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.track.description;
        this.player.showTrackInfo();
        // The flag is set before showDialog, as in the tag callback.
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_TRACK_INFO);
    }
}
