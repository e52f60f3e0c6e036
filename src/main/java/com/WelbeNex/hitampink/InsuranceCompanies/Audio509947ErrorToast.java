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
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
