/*
 * A Runnable that ends the owner's pending track info request and goes straight to the track info
 * dialog for one item, without metadata.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** Perform operations on failed retrieval of track info. */
final class Audio512719UpdateTask implements Runnable {
	final Audio512719 owner;

	Audio512719UpdateTask(Audio512719 audio512719, AudioItem audioitem) {
		owner = audio512719;
		item = audioitem;
	}

	/**
	 * Same as the null-trackInfo case of the success callback: every field except title and
	 * description is emptied before dialog 2 is shown.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio512719.GETTING_TRACK_INFO_DIALOG_ID);
		owner.endTrackInfoRequest();
		// Progress stops here before the fields are filled, unlike the success callback, where it
		// stops just before the dialog opens.
		owner.stopTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio512719.TRACK_INFO_DIALOG_ID);
	}

	final AudioItem item;
}
