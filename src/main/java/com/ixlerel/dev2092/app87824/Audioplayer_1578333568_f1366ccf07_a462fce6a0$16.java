package com.ixlerel.dev2092.app87824;

/**
 * Passes stream results for one item back to the outer activity.
 */
final class Audioplayer_1578333568_f1366ccf07_a462fce6a0$16 implements ShoutcastInfoTask.StreamCallback {
    final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0;
    final AudioItem item;

    Audioplayer_1578333568_f1366ccf07_a462fce6a0$16(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.this$0.onStreamInfoReceived(this.item, info);
    }

    @Override
    public final void onError(String message, final int streamStatus) {
        // Only the statuses -3 and -1 keep their message
        if (streamStatus == -3 ||
                streamStatus == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
