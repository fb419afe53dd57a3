package com.ixlerel.dev2092.app87824;

/**
 * Stream callback bound to one item, captured when the request was made.
 */
final class Audioplayer_1578333029_4362381043_1f68a4842e$16
        implements ShoutcastInfoTask.StreamCallback {
    final Audioplayer_1578333029_4362381043_1f68a4842e outer;
    final AudioItem item;

    Audioplayer_1578333029_4362381043_1f68a4842e$16(Audioplayer_1578333029_4362381043_1f68a4842e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.onStreamInfoReceived(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html. Any other error leaves lastBadHtml
        // unchanged.
        if ((code == -3) || (code == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
