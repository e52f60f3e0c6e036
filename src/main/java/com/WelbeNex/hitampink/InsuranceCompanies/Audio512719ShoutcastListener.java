/*
 * Connects one fetch for an item to the owner screen: data is passed on unchanged together with
 * the item, and every error, whatever its reason, ends the request and shows the error toast.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** Receives the track data or an error for an item. */
final class Audio512719ShoutcastListener implements HtmlFetchTask.Listener {
	final Audio512719 owner;
	final AudioItem item;

	Audio512719ShoutcastListener(Audio512719 audio512719, AudioItem audioItem) {
		owner = audio512719;
		item = audioItem;
	}

	@Override
	public final void onTrackData(ShoutcastInfo trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String uri, int reason) {
		// Only reasons -3 and -1 keep the uri in lastBadUrl; all other reasons are ignored.
		switch (reason) {
		default:
			break;

		case HtmlFetchTask.ERROR_NO_STATUS:
		case HtmlFetchTask.ERROR_NO_ANSWER:
			owner.lastBadUrl = uri;
			break;
		}
		owner.endTrackInfoRequest();
		// Called directly, so the dialog removal and toast happen on the thread that delivered
		// onError.
		new Audio512719ErrorToast(owner).run();
	}
}
