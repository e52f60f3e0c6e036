/*
 * Made for each view binding and passed to ImageLoader.loadDrawable, which executes it with the
 * loader as its only parameter; decoding runs off the main thread, and the result is applied on
 * it.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads one asset thumbnail through the ImageLoader in the background. The view gets the image
 * only while its tag still names this asset, since a recycled view may be waiting for another.
 */
public class ImageLoadTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {

    private final ImageView imageView;

    private final String assetPath;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageLoader... loader) {
        return loader[0].decode(assetPath);
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A null drawable, from an asset that could not be read, leaves the view's current image
        // in place.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
