/*
 * Holds only the owner screen and nothing about which item failed, so every failure shows the same
 * message.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.widget.Toast;

/** Perform operations on failed retrieval of track info. */
final class Audio512719ErrorToast implements Runnable {
	final Audio512719 owner;

	Audio512719ErrorToast(Audio512719 audio512719) {
		owner = audio512719;
	}

	/**
	 * Only closes dialog 3 and shows a long toast; dialog 2 is not opened.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio512719.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
