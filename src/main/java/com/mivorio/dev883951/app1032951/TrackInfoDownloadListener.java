/*
 * Receives one item's stream info download result: success hands the info and item to the owner's
 * showTrackInfo, while errors are otherwise ignored apart from recording the cause.
 */
package com.mivorio.dev883951.app1032951;

final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
	final Audio610761 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio610761 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(final String cause, final int status) {
		// only these two status codes keep the message
		switch(status) {
		case -3:
		case -1:
			owner.lastBadHtml = cause;
			break;
		}
	}

	@Override
	public void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
