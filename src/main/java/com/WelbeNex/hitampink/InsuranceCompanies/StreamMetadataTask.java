/*
 * Reads a remote uri's tags into a TrackInfo on a background thread, then hands the result, or
 * null on failure, to the callback on the main thread.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track from its uri. */
public class StreamMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the network form of setDataSource; only the first uri
            // passed is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            TrackInfo info = new TrackInfo(retriever);
            retriever.release();
            return info;
        } catch (IOException | RuntimeException e) {
            // the track cannot be reached or read
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback also receives null, so it must handle a failed read.
        callback.onTrackInfo(info);
    }
}
