package com.alneRia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio599618$19 implements Runnable {
    final Audio599618 outer;

    Audio599618$19(Audio599618 audio599618) {
        outer = audio599618;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
