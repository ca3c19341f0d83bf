package com.mivorio.dev883951.app1032951;

/**
 * Once tags are read, this closes DIALOG_TRACK_INFO, fills the owner's track fields and shows
 * DIALOG_TRACK_TEXT. The fields must be set before showDialog, since the dialog reads them.
 */
final class TrackTagsCallback implements TagCallback  {
	final Audio610761 owner;
	final AudioItem item;

	TrackTagsCallback(final Audio610761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTagsRead(final TrackTags trackTags) {
		owner.removeDialog(Audio610761.DIALOG_TRACK_INFO);
		owner.cancelTrackInfoLoad();
		owner.trackTitle = item.title;
		if(trackTags != null) {
			owner.trackArtist = trackTags.artist;
			owner.trackAlbum = trackTags.album;
			owner.trackYear = trackTags.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.cancelShoutcastLoad();
		owner.showingTrackInfo = true;
		owner.unlockOrientation();
		owner.showDialog(Audio610761.DIALOG_TRACK_TEXT);
	}
}
