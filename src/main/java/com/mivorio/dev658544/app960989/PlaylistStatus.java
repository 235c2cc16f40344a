/*
 * The constants are grouped by step. Loading ends as FRESH, STALE, NOT_FOUND, an error or a
 * cancel, while expanding and saving each have running, done and error constants.
 */
package com.mivorio.dev658544.app960989;

/**
 * The step a playlist manager last reached. The managers store the constant's name in shared
 * preferences, so renaming a constant breaks stored values.
 */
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
