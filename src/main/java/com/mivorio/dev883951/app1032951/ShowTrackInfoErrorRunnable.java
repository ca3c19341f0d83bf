package com.mivorio.dev883951.app1032951;

import android.widget.Toast;

/**
 * Closes DIALOG_TRACK_INFO and shows a long toast. Both are UI calls, so run this on the main thread.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio610761 owner;

	ShowTrackInfoErrorRunnable(final Audio610761 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(Audio610761.DIALOG_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
