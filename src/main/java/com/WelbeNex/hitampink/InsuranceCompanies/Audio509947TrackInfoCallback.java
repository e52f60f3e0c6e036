package com.WelbeNex.hitampink.InsuranceCompanies;

// Referenced classes of package com.WelbeNex.hitampink.InsuranceCompanies:
//            Audio509947, TrackInfo, AudioItem

final class Audio509947TrackInfoCallback
    implements TrackInfoCallback
{
	final Audio509947 this$0;
    final AudioItem audioItem;

    Audio509947TrackInfoCallback(Audio509947 audio509947, AudioItem audioitem)
    {
        this$0 = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoRequest();
        this$0.trackInfoTitle = audioItem.title;
        // Null track info blanks artist, album and year rather than keeping the previous item's
        // values.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the track info holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoText();
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        this$0.showingTrackInfo = true;
        this$0.stopTrackInfoProgress();
        this$0.showDialog(2);
    }
}
