/*
 * Single constant: the audio screens always stream their tracks.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** How the audio screens play their tracks: streamed by the audio service. */
public enum PlayerType {
    STREAM
}
