/*
 * Names each step and result of loading, expanding and saving a playlist, with a separate error
 * and cancelled outcome for each phase.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** The step a playlist manager last took or its outcome, kept by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
