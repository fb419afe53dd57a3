package com.ixlerel.dev2092.app87824;

/**
 * Used when no track info is available. It clears the fields and shows dialog 2 with the item's
 * title and description, as the callback does for null info.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, before dialog 2 is shown.
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.postToImageDownloader();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.showTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }

}
