/*
 * Lists the ad slots, each bound to one lower-case name that Gson's SerializedName, toString and
 * resolveFromValue all share for string conversion.
 */
package com.quaravex.android.app.music.models.view;

import com.google.gson.annotations.SerializedName;

import app.util.text.TextUtil;

import java.util.Locale;

public enum AdsPosition {
    @SerializedName("top")
    TOP("top"),
    @SerializedName("middle")
    MIDDLE("middle"),
    @SerializedName("bottom")
    BOTTOM("bottom");

    private final String name;

    AdsPosition(final String name) {
        this.name = name;
    }

    /**
     * Null or empty input, or a name that matches no constant, yields null. For example, "Middle"
     * is lower-cased to "middle" and returns MIDDLE.
     */
    public static AdsPosition resolveFromValue(final String value) {
        if (TextUtil.isEmpty(value)) {
            return null;
        }
        for (final AdsPosition position : AdsPosition.values()) {
            if (position.equalsName(value)) {
                return position;
            }
        }
        return null;
    }

    public boolean equalsName(final String otherName) {
        if (otherName == null) {
            return false;
        }
        return this.name.equals(otherName.toLowerCase(Locale.getDefault()));
    }

    @Override
    public String toString() {
        return this.name;
    }
}
