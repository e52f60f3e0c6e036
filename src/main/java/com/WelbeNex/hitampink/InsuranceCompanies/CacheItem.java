/*
 * A plain record with public fields whose defaults are state NONE, not downloaded, an empty file
 * name and zero progress.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** One track's cache record: its download state, whether a saved copy exists, its file and resume position. */
public class CacheItem {

    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public DownloadState state = DownloadState.NONE;
    /**
     * AudioService plays the saved copy only when this is set and fileName names a file that
     * exists.
     */
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /** A record for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
