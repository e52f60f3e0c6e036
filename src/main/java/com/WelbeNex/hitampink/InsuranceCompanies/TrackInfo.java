/*
 * Holds the title, artist, album and year tags that a MediaMetadataRetriever reports, read once
 * when the object is built.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.media.MediaMetadataRetriever;

/** The tags of a track; a tag the track lacks is null. */
public class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /** Reads the tags of the source set on the retriever. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // Each tag is kept as the string the retriever returns; the year is not parsed.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
