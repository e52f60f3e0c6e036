/*
 * Receives an HtmlFetchTask result for one audio item: track data goes straight to the activity's
 * showTrackInfo, while an error ends the request and shows the failure message.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import com.WelbeNex.hitampink.InsuranceCompanies.HtmlFetchTask.Listener;

final class TrackDataListener implements Listener {
	final Audio509954		activity;
	final AudioItem	item;

	TrackDataListener (Audio509954 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackData (ShoutcastInfo trackData) {
		activity.showTrackInfo (item, trackData);
	}

	@Override
	public final void onError (String uri, int status) {
		// Only these two status codes keep the uri
		switch (status) {
		case HtmlFetchTask.ERROR_NO_STATUS:
		case HtmlFetchTask.ERROR_NO_ANSWER:
			activity.lastBadUrl = uri;
		}
		activity.endTrackInfoRequest ();
		// run() is called directly, so the toast appears on whatever thread delivers onError.
		new TrackInfoErrorRunnable (activity).run ();
	}
}
