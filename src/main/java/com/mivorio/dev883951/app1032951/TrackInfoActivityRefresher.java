/*
 * Fills the activity's track info with the AudioItem's own title and description, and blanks the
 * artist, album, year and Shoutcast fields. It closes dialog 3 and the progress indicator first,
 * and sets showingTrackInfo before it shows dialog 2.
 */
package com.mivorio.dev883951.app1032951;

final class TrackInfoActivityRefresher implements Runnable
{
	final Audio610763 activity;
	final AudioItem item;
	
	TrackInfoActivityRefresher(Audio610763 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideIndeterminateProgress();
		activity.refreshOptionsMenu();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
