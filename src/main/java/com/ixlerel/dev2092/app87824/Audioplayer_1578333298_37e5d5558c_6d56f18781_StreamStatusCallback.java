/*
 * Stream check callback tied to one player and one item: stats go to the player's
 * onStreamInfoReceived together with the captured item, and an error with ERROR_NO_PAGE or
 * ERROR_BAD_PAGE stores the url in lastBadHtml.
 */
package com.ixlerel.dev2092.app87824;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_StreamStatusCallback implements ShoutcastInfoTask.StreamCallback {
    final AudioItem track;
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 player;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_StreamStatusCallback(Audioplayer_1578333298_37e5d5558c_6d56f18781 player, AudioItem audioItem) {
        this.player = player;
        this.track = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.player.onStreamInfoReceived(track, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadHtml. Any other error code is
        // dropped without a record.
        if (code == ShoutcastInfoTask.ERROR_NO_PAGE || code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
            // A later failure overwrites this, so only the most recent failing url is kept.
            this.player.lastBadHtml = url;
        }
    }
}
