package com.WelbeNex.hitampink.InsuranceCompanies;

import android.os.AsyncTask;

/**
 * The track info queries: each reads in the background and answers its listener on the main
 * thread. The screens keep the running one under this type, to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
