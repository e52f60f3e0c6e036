package com.WelbeNex.hitampink.InsuranceCompanies;

/** Handle successful retrieval of track info. */
final class Audio512719$17 implements TrackInfoCallback {
	final Audio512719 this$0;

	Audio512719$17(Audio512719 audio512719, AudioItem audioitem) {
		this$0 = audio512719;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3, fills the track info fields and shows dialog 2. A null trackInfo empties
	 * artist, album and year, so values from an earlier item are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio512719 audio512719 = this$0;
		audio512719.removeDialog(3);
		this$0.endTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			audio512719 = this$0;
			audio512719.trackInfoArtist = trackInfo.artist;
			audio512719 = this$0;
			audio512719.trackInfoAlbum = trackInfo.album;
			audio512719 = this$0;
			audio512719.trackInfoYear = trackInfo.year;
		} else {
			audio512719 = this$0;
			audio512719.trackInfoArtist = "";
			audio512719 = this$0;
			audio512719.trackInfoAlbum = "";
			audio512719 = this$0;
			audio512719.trackInfoYear = "";
		}
		audio512719 = this$0;
		// Shoutcast is always cleared on this path.
		audio512719.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		audio512719 = this$0;
		audio512719.showingTrackInfo = true;
		this$0.stopTrackInfoProgress();
		this$0.showDialog(2);
	}

	final AudioItem val$item;
}
