/*
 * Base for a gallery's photo screen: a subclass passes its gallery class, title string, photo file
 * array and asset folder to the constructor. onCreate then sets the title, picks the file name at
 * the intent's index and decodes that asset into the photo view. The remaining overrides mark it
 * as a toolbar-enabled detail screen whose parent is the gallery.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;

/** A gallery's detail screen: the full photo at the "index_position" extra, with Up back to the gallery. */
public abstract class PhotoContentActivity extends AndromoActivity {

    private final Class<? extends AndromoActivity> gallery;

    private final int titleId;

    private final int photoFilesId;

    private final String photoFolder;

    protected PhotoContentActivity(Class<? extends AndromoActivity> gallery, int titleId, int photoFilesId, String photoFolder) {
        this.gallery = gallery;
        this.titleId = titleId;
        this.photoFilesId = photoFilesId;
        // The folder is joined to the file name with no separator added, so it must carry its own:
        // folder "photos/" and file "a.jpg" open "photos/a.jpg".
        this.photoFolder = photoFolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        // A missing extra selects the first photo; an index past the array's end throws before any
        // asset is opened.
        String photo = getResources().getStringArray(photoFilesId)[getIntent().getIntExtra("index_position", 0)];
        try (InputStream in = getAssets().open(photoFolder + photo)) {
            ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // The photo is missing: the screen stays empty.
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The gallery's fully qualified class name is the only parent this screen reports.
        return new String[] { gallery.getName() };
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
