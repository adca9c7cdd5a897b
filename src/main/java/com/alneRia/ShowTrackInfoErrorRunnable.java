/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.alneRia;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Audio600967 owner;

	ShowTrackInfoErrorRunnable(final Audio600967 inOwner) {
		owner = inOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
