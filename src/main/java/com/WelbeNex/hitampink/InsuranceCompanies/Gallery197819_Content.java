/*
 * Hands PhotoContentActivity the Gallery197819 grid class, title, photo file array and asset
 * folder path.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** The full photo of Gallery197819, opened from its grid. */
public class Gallery197819_Content extends PhotoContentActivity {

    public Gallery197819_Content() {
        super(Gallery197819.class, R.string.Gallery197819_activity_title, R.array.Gallery197819_photo_files,
                "Gallery197819/gallery_950719_714959_197819/");
    }
}
