/*
 * Shows the plain track text dialog for one item with its title and description, clearing artist,
 * album, year and stream fields, after dropping the info dialog, stopping pending lookups and
 * unlocking orientation.
 */
package com.mivorio.dev883951.app1032951;

final class ShowBasicInfoRunnable implements Runnable {
	final Audio610761 owner;
	final AudioItem item;

	ShowBasicInfoRunnable(final Audio610761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(Audio610761.DIALOG_TRACK_INFO);
		owner.cancelTrackInfoLoad();
		owner.unlockOrientation();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.cancelShoutcastLoad();
		owner.showingTrackInfo = true;
		// The fields are assigned first because DIALOG_TRACK_TEXT reads them when shown.
		owner.showDialog(Audio610761.DIALOG_TRACK_TEXT);
	}
}
