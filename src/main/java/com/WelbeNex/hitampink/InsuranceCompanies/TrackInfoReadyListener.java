/*
 * Fills the activity's track-info fields from a TrackInfo callback for one audio item and shows
 * the track-info dialog, after removing the progress dialog.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio509954		activity;
	final AudioItem	item;

	TrackInfoReadyListener (Audio509954 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		activity.removeDialog (Audio509954.DIALOG_GETTING_TRACK_INFO);
		activity.endTrackInfoRequest ();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year instead of nulls
		// reaching updateTrackInfoText.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared whichever branch ran.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText ();
		activity.showingTrackInfo = true;
		activity.stopTrackInfoProgress ();
		activity.showDialog (Audio509954.DIALOG_TRACK_INFO);
	}
}
