package com.ixlerel.dev2092.app87824;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast. Track info fields and trackInfoLoaded are left unchanged.
 */
final class Audioplayer_1578333568_f1366ccf07_a462fce6a0$19 implements Runnable {
    final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0;

    Audioplayer_1578333568_f1366ccf07_a462fce6a0$19(final Audioplayer_1578333568_f1366ccf07_a462fce6a0 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
