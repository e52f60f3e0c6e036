/*
 * Hands PhotoContentActivity the Gallery197826 grid class, title, photo file array and asset
 * folder path.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** The full photo of Gallery197826, opened from its grid. */
public class Gallery197826_Content extends PhotoContentActivity {

    public Gallery197826_Content() {
        super(Gallery197826.class, R.string.Gallery197826_activity_title, R.array.Gallery197826_photo_files,
                "Gallery197826/gallery_950719_714959_197826/");
    }
}
