/*
 * Maps the lowercase content-type strings of a teaser to enum constants. toString gives the string
 * back, and resolveFromValue finds a constant by exact, case-sensitive match.
 */
package com.quaravex.android.app.music.models.view;

public enum TeaserContentType {

    TRACK("track"),
    ALBUM("album"),
    AUDIO_BOOK("audiobook"),
    ARTIST("artist"),
    GENRE("genre"),
    CATEGORY("category"),
    URL("url");

    private final String name;

    TeaserContentType (String name) {
        this.name = name;
    }

    @Override
    public String toString () {
        return this.name;
    }

    public boolean equalsName (String otherName) {
        return otherName != null && this.name.equals(otherName);
    }

    public static TeaserContentType resolveFromValue (String value) {

        for (TeaserContentType contentType : TeaserContentType.values()) {
            if (contentType.equalsName(value)) {
                return contentType;
            }
        }

        // Null or unknown input yields null, so callers must check the result.
        return null;
    }

}
