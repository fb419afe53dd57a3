package com.ixlerel.dev2092.app87824;

import android.widget.Toast;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_NoItemToast implements Runnable {
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 outer;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_NoItemToast(Audioplayer_1578333298_37e5d5558c_6d56f18781 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Failure path: dialog 3 is dismissed and a toast is shown. The track info dialog does not
        // open.
        this.outer.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
