package com.ixlerel.dev2092.app87824;

import android.widget.Toast;

final class Audioplayer_1578333029_4362381043_1f68a4842e$19
        implements Runnable {
    final Audioplayer_1578333029_4362381043_1f68a4842e outer;

    Audioplayer_1578333029_4362381043_1f68a4842e$19(Audioplayer_1578333029_4362381043_1f68a4842e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay over the
        // message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
