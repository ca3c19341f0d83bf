/*
 * Fills the activity's track info with the item's title and description, plus the artist, album
 * and year from trackTags, or empty strings when trackTags is null, then shows dialog 2.
 */
package com.mivorio.dev883951.app1032951;

final class TrackInfoActivityTagCallback implements TagCallback
{
	final Audio610763 activity;
	final AudioItem item;
	
	TrackInfoActivityTagCallback(Audio610763 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTagsRead(final TrackTags trackTags)
	{
		activity.removeDialog(3);
		activity.hideIndeterminateProgress();
		activity.trackInfoTitle = item.title;
		
		if (trackTags != null)
		{
			activity.trackInfoArtist = trackTags.artist;
			activity.trackInfoAlbum = trackTags.album;
			activity.trackInfoYear = trackTags.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		// Unlike the Refresher, the menu is refreshed here after showingTrackInfo is set, so it
		// sees the flag as true.
		activity.refreshOptionsMenu();
		
		activity.showDialog(2);
	}
}
