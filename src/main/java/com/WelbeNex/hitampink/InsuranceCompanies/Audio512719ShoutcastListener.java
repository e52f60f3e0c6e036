package com.WelbeNex.hitampink.InsuranceCompanies;

/** Receives the track data or an error for an item. */
final class Audio512719$16 implements HtmlFetchTask.Listener {
	final Audio512719 this$0;
	final AudioItem val$item;

	Audio512719$16(Audio512719 audio512719, AudioItem i) {
		this$0 = audio512719;
		val$item = i;
	}

	@Override
	public final void onTrackData(ShoutcastInfo trackData) {
		this$0.showTrackInfo(val$item, trackData);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the html in lastBadHtml; all other reasons are ignored.
		switch (reason) {
		default:
			break;

		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
		this$0.endTrackInfoRequest();
		new Audio512719$19(this$0).run();
	}
}
