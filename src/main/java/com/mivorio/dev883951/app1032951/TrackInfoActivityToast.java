/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev883951.app1032951;

import android.widget.Toast;

final class TrackInfoActivityToast implements Runnable
{
	final Audio610763 activity;
	
	TrackInfoActivityToast(Audio610763 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
