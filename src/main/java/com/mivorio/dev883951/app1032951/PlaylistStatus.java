/*
 * Lists the states a playlist manager reports while it loads, expands and saves, from UNKNOWN
 * through each stage's running, result, error and cancelled values.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Progress of a playlist manager's load, expand and save work. The names are stored in shared
 * preferences and sent in the STATUS extra, and read back with valueOf, so they must not change.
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
