/*
 * Hands PhotoContentActivity the Gallery198011 grid class, title, photo file array and asset
 * folder path.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** The full photo of Gallery198011, opened from its grid. */
public class Gallery198011_Content extends PhotoContentActivity {

    public Gallery198011_Content() {
        super(Gallery198011.class, R.string.Gallery198011_activity_title, R.array.Gallery198011_photo_files,
                "Gallery198011/gallery_950719_714959_198011/");
    }
}
