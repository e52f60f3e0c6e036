/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.widget.Toast;

final class Audio509949ErrorToast implements Runnable
{

	final Audio509949 owner;
	Audio509949ErrorToast(Audio509949 mine)
	{
		owner = mine;
	}

	@Override
	public void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
