package com.ixlerel.dev2092.app87824;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows the error as a toast.
 */
final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity player;

    AudioplayerActivity$19(final AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }

}
