package com.WelbeNex.hitampink.InsuranceCompanies;

/** Perform operations on failed retrieval of track info. */
final class Audio512719$18 implements Runnable {
	final Audio512719 this$0;

	Audio512719$18(Audio512719 audio512719, AudioItem audioitem) {
		this$0 = audio512719;
		val$item = audioitem;
	}

	/**
	 * Same as the null-trackInfo case of the success callback: every field except title and
	 * description is emptied before dialog 2 is shown.
	 */
	@Override
	public final void run() {
		Audio512719 audio512719 = this$0;
		audio512719.removeDialog(3);
		this$0.endTrackInfoRequest();
		this$0.stopTrackInfoProgress();
		this$0.trackInfoTitle = val$item.title;
		audio512719 = this$0;
		audio512719.trackInfoArtist = "";
		audio512719 = this$0;
		audio512719.trackInfoAlbum = "";
		audio512719 = this$0;
		audio512719.trackInfoYear = "";
		audio512719 = this$0;
		audio512719.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		audio512719 = this$0;
		audio512719.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final AudioItem val$item;
}
