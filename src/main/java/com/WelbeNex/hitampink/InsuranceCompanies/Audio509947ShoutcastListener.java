package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509947ShoutcastListener
    implements HtmlFetchTask.Listener
{
    final Audio509947 this$0;
    final AudioItem audioItem;

    Audio509947ShoutcastListener(Audio509947 audio509947, AudioItem audioitem)
    {
        this$0 = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
    	// Only codes -3 and -1 keep the failure text; any other code leaves lastBadHtml as it was.
    	if (i == -3 || i == -1) {
    		this$0.lastBadHtml = s;
    	}
    	this$0.endTrackInfoRequest();
    	new Audio509947ErrorToast(this$0).run();
    }

    @Override
    public final void onTrackData(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(audioItem, shoutcastinfo);
    }
}
