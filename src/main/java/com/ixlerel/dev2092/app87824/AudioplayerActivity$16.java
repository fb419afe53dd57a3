package com.ixlerel.dev2092.app87824;

/**
 * Stream check callback for one player and item. Stats go to the player; errors only store
 * response text.
 */
final class AudioplayerActivity$16 implements ShoutcastInfoTask.StreamCallback {

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.player.onStreamInfoReceived(this.item, streamInfo);
    }

    /**
     * Other error codes are ignored and leave lastBadHtml unchanged.
     */
    @Override
    public final void onError(String html, int code) {
        // Keep the response text for these failure codes
        if ((code == -3 || code == -1)){
            player.lastBadHtml = html;
        }
    }
}
