/*
 * Ends the wait for track info on the owner screen by dropping its waiting dialog and telling the
 * user, in a long toast, that the info could not be fetched.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.widget.Toast;

final class Audio509947ErrorToast
    implements Runnable
{
	final Audio509947 owner;

    Audio509947ErrorToast(Audio509947 audio509947)
    {
        owner = audio509947;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio509947.DIALOG_WAITING_FOR_TRACK_INFO);
        // DIALOG_WAITING_FOR_TRACK_INFO is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
