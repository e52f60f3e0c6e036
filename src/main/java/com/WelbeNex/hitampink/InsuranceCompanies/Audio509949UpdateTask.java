/*
 * Resets the owner's track info to the item's title and description with the other fields blank,
 * then shows dialog 2. Unlike the callback, it calls showTrackInfoDialog before the fields are
 * set.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

final class Audio509949UpdateTask implements Runnable
{
	final AudioItem item;

	final Audio509949 owner;
	Audio509949UpdateTask(Audio509949 mine, AudioItem myItem)
	{
		owner = mine;
		item = myItem;
	}

	@Override
	public void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.showTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
