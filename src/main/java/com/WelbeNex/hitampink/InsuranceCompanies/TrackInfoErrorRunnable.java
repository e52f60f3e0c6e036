/*
 * Closes the getting-track-info progress dialog and shows a long toast saying track info could not
 * be obtained.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio509954		activity;

	TrackInfoErrorRunnable (Audio509954 activity) {
		this.activity = activity;
	}

	@Override
	public final void run () {
		activity.removeDialog (Audio509954.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText (activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
