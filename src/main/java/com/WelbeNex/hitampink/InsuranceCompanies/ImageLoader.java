/*
 * A process-wide singleton that holds an LRU memory cache of decoded asset images. loadDrawable
 * answers from the cache on the main thread; on a miss it starts the caller's ImageLoadTask, whose
 * background decode puts the image into the cache for later calls.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import java.io.IOException;
import java.io.InputStream;

/** Keeps the gallery thumbnails read from the app's assets, so that each is decoded once. */
public class ImageLoader {

    private static ImageLoader instance;

    private final Context context;

    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount();
                }
            };

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so that the singleton never keeps an activity
            // alive.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /** Returns the cached thumbnail, or null after starting the task that loads it in the background. */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // An AsyncTask can be executed only once, so callers pass a fresh task each time; two
            // misses for the same asset before it is cached decode it twice.
            task.execute(this);
        }
        return drawable;
    }

    /** Reads and caches an asset image; null when it cannot be read. Runs off the main thread. */
    BitmapDrawable decode(String assetPath) {
        AssetManager assets = context.getAssets();
        try (InputStream in = assets.open(assetPath)) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }
}
