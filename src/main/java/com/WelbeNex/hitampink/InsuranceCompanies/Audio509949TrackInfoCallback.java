/*
 * Fills the owner's track-info fields for one item, removes dialog 3 and shows dialog 2. The title
 * and description always come from the item. Artist, album and year come from the TrackInfo when
 * one is given and are otherwise blank, and the Shoutcast field is always blank. Both branches
 * then refresh the views, set showingTrackInfo and call showTrackInfoDialog before showDialog(2).
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509949TrackInfoCallback implements TrackInfoCallback 
{
	final AudioItem item;

	final Audio509949 owner;
	Audio509949TrackInfoCallback(Audio509949 mine, AudioItem myItem)
	{
		owner = mine;
		item = myItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) 
	{
		if (info != null)
		{
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showTrackInfoDialog();
			owner.showDialog(2);
		}
		else 
		{
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showTrackInfoDialog();
			owner.showDialog(2);
		}
	}

}
