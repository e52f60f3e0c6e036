package com.WelbeNex.hitampink.InsuranceCompanies;

/** Handle successful retrieval of track info. */
final class Audio512719TrackInfoCallback implements TrackInfoCallback {
	final Audio512719 owner;

	Audio512719TrackInfoCallback(Audio512719 audio512719, AudioItem audioitem) {
		owner = audio512719;
		item = audioitem;
	}

	/**
	 * Closes dialog 3, fills the track info fields and shows dialog 2. A null trackInfo empties
	 * artist, album and year, so values from an earlier item are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio512719 audio512719 = owner;
		audio512719.removeDialog(3);
		owner.endTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio512719 = owner;
			audio512719.trackInfoArtist = trackInfo.artist;
			audio512719 = owner;
			audio512719.trackInfoAlbum = trackInfo.album;
			audio512719 = owner;
			audio512719.trackInfoYear = trackInfo.year;
		} else {
			audio512719 = owner;
			audio512719.trackInfoArtist = "";
			audio512719 = owner;
			audio512719.trackInfoAlbum = "";
			audio512719 = owner;
			audio512719.trackInfoYear = "";
		}
		audio512719 = owner;
		// Shoutcast is always cleared on this path.
		audio512719.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		audio512719 = owner;
		audio512719.showingTrackInfo = true;
		owner.stopTrackInfoProgress();
		owner.showDialog(2);
	}

	final AudioItem item;
}
