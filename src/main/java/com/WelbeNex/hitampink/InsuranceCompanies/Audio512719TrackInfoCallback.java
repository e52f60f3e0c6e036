/*
 * Receives metadata read for one item and writes it into the owner screen's track info fields,
 * taking title and description from the item itself rather than from the metadata.
 */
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
		owner.removeDialog(Audio512719.GETTING_TRACK_INFO_DIALOG_ID);
		owner.endTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is rebuilt only after all six fields are set.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Progress stops after showingTrackInfo is set, the reverse of the update task's order,
		// and just before the dialog opens.
		owner.stopTrackInfoProgress();
		owner.showDialog(Audio512719.TRACK_INFO_DIALOG_ID);
	}

	final AudioItem item;
}
