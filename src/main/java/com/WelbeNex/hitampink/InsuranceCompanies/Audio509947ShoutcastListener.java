/*
 * Receives the outcome of a stream info fetch for one item: data goes straight to the owner's
 * showTrackInfo, while any error ends the request and shows the error toast.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509947ShoutcastListener
    implements HtmlFetchTask.Listener
{
    final Audio509947 owner;
    final AudioItem audioItem;

    Audio509947ShoutcastListener(Audio509947 audio509947, AudioItem audioitem)
    {
        owner = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void onError(String uri, int code)
    {
    	// Only these two codes keep the uri; any other code leaves lastBadUrl as it was.
    	if (code == HtmlFetchTask.ERROR_NO_STATUS || code == HtmlFetchTask.ERROR_NO_ANSWER) {
    		owner.lastBadUrl = uri;
    	}
    	owner.endTrackInfoRequest();
    	// run is called directly rather than posted, so the dialog removal and toast happen on the
    	// thread that delivered onError.
    	new Audio509947ErrorToast(owner).run();
    }

    @Override
    public final void onTrackData(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(audioItem, shoutcastinfo);
    }
}
