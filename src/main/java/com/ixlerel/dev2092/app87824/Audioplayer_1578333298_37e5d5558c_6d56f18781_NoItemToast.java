/*
 * When run, dismisses the player's reading-metadata dialog and shows a long toast saying the track
 * information could not be obtained; it must run where the player's UI can be touched.
 */
package com.ixlerel.dev2092.app87824;

import android.widget.Toast;

final class Audioplayer_1578333298_37e5d5558c_6d56f18781_NoItemToast implements Runnable {
    final Audioplayer_1578333298_37e5d5558c_6d56f18781 player;

    Audioplayer_1578333298_37e5d5558c_6d56f18781_NoItemToast(Audioplayer_1578333298_37e5d5558c_6d56f18781 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1578333298_37e5d5558c_6d56f18781.DIALOG_READING_META);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
