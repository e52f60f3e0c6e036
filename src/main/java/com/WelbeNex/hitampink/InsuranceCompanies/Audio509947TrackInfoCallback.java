/*
 * Applies finished track info for one item to the owner screen: it closes the waiting dialog, ends
 * the request, fills the owner's track info fields from the item and the result, rebuilds the text
 * and opens the track info dialog.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509947TrackInfoCallback
    implements TrackInfoCallback
{
	final Audio509947 owner;
    final AudioItem audioItem;

    Audio509947TrackInfoCallback(Audio509947 audio509947, AudioItem audioitem)
    {
        owner = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio509947.DIALOG_WAITING_FOR_TRACK_INFO);
        owner.endTrackInfoRequest();
        // Title and description always come from the AudioItem, never from the TrackInfo.
        owner.trackInfoTitle = audioItem.title;
        // Null track info blanks artist, album and year rather than keeping the previous item's
        // values.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the track info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Runs after all six fields are set, so the text it builds holds this item's values only.
        owner.updateTrackInfoText();
        // Set before showDialog, so the flag is already true when the dialog is requested.
        owner.showingTrackInfo = true;
        owner.stopTrackInfoProgress();
        owner.showDialog(Audio509947.DIALOG_TRACK_INFO);
    }
}
