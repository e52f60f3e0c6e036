package com.WelbeNex.hitampink.InsuranceCompanies;

// Referenced classes of package com.WelbeNex.hitampink.InsuranceCompanies:
//            Audio509947, AudioItem

final class Audio509947UpdateTask
    implements Runnable
{
	final Audio509947 this$0;
    final AudioItem audioItem;

    Audio509947UpdateTask(Audio509947 audio509947, AudioItem audioitem)
    {
        this$0 = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the track info callback.
        this$0.removeDialog(3);
        this$0.endTrackInfoRequest();
        this$0.stopTrackInfoProgress();
        // Same result as a null track info in the callback: only the title and description come
        // from the item, and everything else is blank.
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
