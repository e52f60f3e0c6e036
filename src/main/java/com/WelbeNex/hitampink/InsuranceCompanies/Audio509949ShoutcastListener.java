package com.WelbeNex.hitampink.InsuranceCompanies;

/**
 * Ties shoutcast results to one item; failures with other codes are dropped without effect.
 */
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
	public void onError(String message, int code) 
	{
		// Only codes -3 and -1 record the message
		if (code == -3 || code == -1)
		{
			owner.lastBadUrl = message;
			owner.clearTrackInfo();
			new Audio509949ErrorToast(owner).run();
		}
	}

}
