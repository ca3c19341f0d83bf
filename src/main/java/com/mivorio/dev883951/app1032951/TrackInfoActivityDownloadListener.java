/*
 * Passes a StreamInfoTask result for one AudioItem to the Audio610763 activity: downloaded info
 * goes to handleTrackInfo, and a failure with code -1 or -3 stores its html in lastFailedHtml,
 * while other codes are ignored.
 */
package com.mivorio.dev883951.app1032951;

final class TrackInfoActivityDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio610763 activity;
	final AudioItem item;
	
	TrackInfoActivityDownloadListener(
		Audio610763 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(ShoutcastInfo trackInfo)
	{
		activity.handleTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String html, int httpResponse)
	{
		switch (httpResponse)
		{
		case -1:
		case -3:
			activity.lastFailedHtml = html;
			break;
		default:
		}
	}
}
