/*
 * Callback through which a metadata task hands back a track's tags.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** Receives the tags that AssetMetadataTask or StreamMetadataTask read; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
