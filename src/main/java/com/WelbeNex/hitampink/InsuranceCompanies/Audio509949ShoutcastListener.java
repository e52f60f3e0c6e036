/*
 * Passes fetched Shoutcast data for one item to the owner's showTrackInfo. On an error it records
 * the uri as lastBadUrl, clears the track info and shows the error toast.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509949ShoutcastListener implements HtmlFetchTask.Listener
{
	final AudioItem item;

	final Audio509949 owner;
	Audio509949ShoutcastListener(Audio509949 mine, AudioItem myItem)
	{
		owner = mine;
		item = myItem;
	}

	@Override
	public void onTrackData(ShoutcastInfo info) 
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public void onError(String uri, int code) 
	{
		// Only ERROR_NO_STATUS and ERROR_NO_ANSWER record the uri
		if (code == HtmlFetchTask.ERROR_NO_STATUS || code == HtmlFetchTask.ERROR_NO_ANSWER)
		{
			owner.lastBadUrl = uri;
			owner.clearTrackInfo();
			// run() is called directly, so the toast is shown on the thread that delivered the
			// error, and any other error code is ignored.
			new Audio509949ErrorToast(owner).run();
		}
	}

}
