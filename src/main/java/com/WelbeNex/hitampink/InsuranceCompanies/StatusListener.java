/*
 * Callback that is given a record's url and its new download state.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** Told of each change of a cache record's download state. */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.DownloadState status);
}
