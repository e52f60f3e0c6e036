package com.WelbeNex.hitampink.InsuranceCompanies;

/** Told which photo of a gallery's grid was tapped. */
public interface PhotoClickListener {

    /** Opens the photo at the grid's adapter position. */
    void openPhoto(int position);
}
