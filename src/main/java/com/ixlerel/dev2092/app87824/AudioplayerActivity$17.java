package com.ixlerel.dev2092.app87824;

final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // When trackInfo is null the dialog still opens, with empty artist, album and year.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Title and description always come from the item, and the shoutcast field is always
        // cleared here.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.showTrackInfo();
        // The flag is set before showDialog(2) opens the dialog.
        this.player.showingTrackInfo = true;
        this.player.postToImageDownloader();
        this.player.showDialog(2);
    }

}
