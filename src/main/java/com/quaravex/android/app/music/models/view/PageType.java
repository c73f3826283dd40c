/*
 * Lists page layouts with their string names, and converts such a string back to its constant by
 * exact, case-sensitive match.
 */
package com.quaravex.android.app.music.models.view;

public enum PageType {
    TILE("tile"), LIST("list"), GRID("grid"), NAVMENU("navmenu"), TEASERPOPUP("teaserPopup");

    private final String name;

    private PageType(final String s) {

        name = s;

    }

    /**
     * E.g. "teaserPopup" gives TEASERPOPUP, but "teaserpopup" gives null.
     */
    public static PageType resolveFromValue(final String otherName) {

        for (final PageType type : PageType.values()) {

            if (type.equalsName(otherName)) {

                return type;
            }
        }

        return null;
    }

    public boolean equalsName(final String otherName) {

        return otherName == null ? false : name.equals(otherName);
    }

    @Override
    public String toString() {

        return name;
    }
}
