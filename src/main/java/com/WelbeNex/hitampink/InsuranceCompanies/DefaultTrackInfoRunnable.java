/*
 * Shows the track-info dialog using only the audio item's own title and description, after closing
 * the progress dialog and ending the pending request.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class DefaultTrackInfoRunnable implements Runnable {
	final Audio509954		activity;
	final AudioItem	item;

	DefaultTrackInfoRunnable (Audio509954 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run () {
		activity.removeDialog (Audio509954.DIALOG_GETTING_TRACK_INFO);
		activity.endTrackInfoRequest ();
		activity.stopTrackInfoProgress ();
		// Every field is set here, so nothing from an earlier track is left for
		// updateTrackInfoText.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText ();
		activity.showingTrackInfo = true;
		activity.showDialog (Audio509954.DIALOG_TRACK_INFO);
	}
}
