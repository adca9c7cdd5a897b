/*
 * Ends a failed track-info request by removing the progress dialog and showing a long toast on the
 * owner activity.
 */
package com.alneRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio600961 owner;

    TrackInfoErrorRunnable(final Audio600961 owner) {
        this.owner = owner;
    }

    @Override
    final public void run() {
        owner.removeDialog(Audio600961.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
