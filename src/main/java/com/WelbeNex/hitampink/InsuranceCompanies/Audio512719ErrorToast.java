package com.WelbeNex.hitampink.InsuranceCompanies;

import android.widget.Toast;

/** Perform operations on failed retrieval of track info. */
final class Audio512719ErrorToast implements Runnable {
	final Audio512719 owner;

	Audio512719ErrorToast(Audio512719 audio512719) {
		owner = audio512719;
	}

	/**
	 * Only closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG; dialog 2 is not
	 * opened.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
