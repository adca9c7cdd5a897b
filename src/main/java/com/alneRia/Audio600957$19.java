package com.alneRia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio600957$19 implements Runnable {
    final Audio600957 outer;

    Audio600957$19(Audio600957 audio600957) {
        outer = audio600957;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
