package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509947$16
    implements HtmlFetchTask.Listener
{
    final Audio509947 this$0;
    final AudioItem audioItem;

    Audio509947$16(Audio509947 audio509947, AudioItem audioitem)
    {
        this$0 = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void onFailure(String s, int i)
    {
    	// Only codes -3 and -1 keep the failure text; any other code leaves lastBadHtml as it was.
    	if (i == -3 || i == -1) {
    		this$0.lastBadHtml = s;
    	}
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        Audio509947.access$3300(this$0, audioItem, shoutcastinfo);
    }
}
