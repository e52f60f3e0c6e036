/*
 * A Runnable that closes the owner's waiting dialog, ends its track info request and opens the
 * track info dialog for one item without any fetched metadata.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509947UpdateTask
    implements Runnable
{
	final Audio509947 owner;
    final AudioItem audioItem;

    Audio509947UpdateTask(Audio509947 audio509947, AudioItem audioitem)
    {
        owner = audio509947;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // DIALOG_WAITING_FOR_TRACK_INFO is removed first, as in the track info callback.
        owner.removeDialog(Audio509947.DIALOG_WAITING_FOR_TRACK_INFO);
        owner.endTrackInfoRequest();
        // Progress stops here, before the fields are filled, while the callback stops it just
        // before the dialog opens; both set showingTrackInfo before showDialog.
        owner.stopTrackInfoProgress();
        // Same result as a null track info in the callback: only the title and description come
        // from the item, and everything else is blank.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio509947.DIALOG_TRACK_INFO);
    }
}
