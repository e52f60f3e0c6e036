/*
 * Maps a content URI's path onto an asset name and opens that asset as a file descriptor, with a
 * MIME type guessed from the extension. The query, insert, delete and update calls answer with
 * nothing.
 */
package com.WelbeNex.hitampink.InsuranceCompanies.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/** Serves the app's assets, read-only, as content://<authority>/<asset path>, so other apps can open shared photos. */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up; assets are opened per request.
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // The path begins with a slash, which substring(1) drops, so /photos/a.jpg opens the
            // asset photos/a.jpg.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // Any failure to open the asset reaches the caller as a FileNotFoundException that
            // names the URI.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // An unknown extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
