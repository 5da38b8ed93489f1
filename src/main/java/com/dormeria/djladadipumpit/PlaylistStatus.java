package com.dormeria.djladadipumpit;

/**
 * The steps and outcomes of a playlist manager's load, expand and save requests.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
   SAVING, SAVED, ERROR_SAVING
}
