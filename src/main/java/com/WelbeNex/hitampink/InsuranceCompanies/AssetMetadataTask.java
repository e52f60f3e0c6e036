/*
 * Reads a bundled track's tags through MediaMetadataRetriever into a TrackInfo in doInBackground,
 * then hands the result, which may be null, to the callback in onPostExecute.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, which the caller opens, and closes it. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length mark the track's
            // bytes inside the larger file that holds the assets.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            TrackInfo info = new TrackInfo(retriever);
            retriever.release();
            files[0].close();
            return info;
        } catch (IOException | RuntimeException e) {
            // the retriever cannot read the track
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when the retriever could not read the track.
        callback.onTrackInfo(info);
    }
}
