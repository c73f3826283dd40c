package com.quaravex.android.app.music.models.view;

/**
 * The screen to open once the login is done; it travels as the Serializable extra
 * "targetActivity" and MainActivity switches on it.
 */
public enum ActivityType {
    /**
     * Travels as a Serializable extra, which Java serializes by constant name, so renaming a
     * constant breaks reading it back.
     */
    ALBUM_DETAILS, ARTIST_DETAILS, CATEGORY_DETAILS, SEARCH_RESULTS, SUBSCRIPTION
}
